/*
 * Handles a select or switch template element: its value or attr attribute yields a string at
 * render time, and each child CaseTag whose matches accepts that string is executed. The
 * constructor checks the attributes once. execute runs on each render, inside an enter and exit
 * pair on the render context. When no case matched, the DefaultCase stored by setChildHandler runs
 * instead. evaluateName is static, so other handlers can evaluate a tag's name the same way.
 */
package BelmeVo;

import java.util.Enumeration;

public class ExpressionTag implements ElementNode, ParentNode {
    public ExpressionTag(ElementDef element) throws TemplateException {
        name = null;
        this.element = element;
        name = ELEMENT_NAMES.resolveName(this.element);
        String attrName = null;
        String attrValue = null;
        // Every attribute must be value or attr, in any letter case; any other name throws and
        // fails the whole element at construction.
        Enumeration attrs = this.element.attributes.elements();
        do {
            if (!attrs.hasMoreElements())
                break;
            AttributeEntry attr = (AttributeEntry) attrs.nextElement();
            attrName = attr.getName();
            attrValue = attr.getValue();
            if (attrName.equalsIgnoreCase("value"))
                valueExpression = new ExpressionSource(attrValue, this.element);
            else if (attrName.equalsIgnoreCase("attr"))
                attrExpression = new ExpressionSource(attrValue, this.element);
            else
                throw new TemplateException(getName(), new StringBuffer().append("Unknown attribute ").append(attrName).append(".").toString(), this.element);
        } while (true);
        // Exactly one of the two expressions must be set; evaluateName relies on this and uses
        // attrExpression whenever valueExpression is null.
        if (valueExpression == null && attrExpression == null)
            throw new TemplateException(getName(), new StringBuffer().append("The parameter value OR attr must be specified for ").append(getName()).append(".").toString(), this.element);
        if (valueExpression != null && attrExpression != null)
            throw new TemplateException(getName(), new StringBuffer().append("Both value OR attr cannot be specified for ").append(getName()).append(".").toString(), this.element);
        else
            return;
    }

    @Override
    public void execute(RenderContext context) throws CommandException {
        boolean handled = false;
        context.setCurrentLine(element.line);
        context.enter(this);
        try {
            String name = evaluateName(this, context);
            try {
                if (name != null) {
                    // Every matching case runs, not only the first: handled stays true and the
                    // loop goes on. A CaseExitException ends only the current case, while a
                    // BreakException leaves the loop and also skips the default case.
                    Enumeration caseTags = element.getChildren().elements();
                    while (caseTags.hasMoreElements()) {
                        ElementDef caseTag = (ElementDef) caseTags.nextElement();
                        if (!(caseTag.handler instanceof CaseTag))
                            continue;
                        CaseTag caseTagHandler = (CaseTag) caseTag.handler;
                        if (caseTagHandler.matches(name, context)) {
                            handled = true;
                            try {
                                caseTagHandler.execute(context);
                            } catch (CaseExitException ignored) {
                            }
                        }
                    }
                }
                // The default case runs when the name evaluated to null or when no case matched.
                if (!handled && childHandler != null)
                    childHandler.execute(context);
            } catch (BreakException ignored) {
            }
        } catch (CommandException e) {
            // The error is reported to the context before it is rethrown, and the finally pairs
            // exit with the enter above on every path.
            context.reportError(this, e);
            throw e;
        } finally {
            context.exit(this);
        }
    }

    public static String evaluateName(ExpressionTag expr, RenderContext context) throws CommandException {
        String name = null;
        if (expr.valueExpression != null) {
            name = expr.valueExpression.evaluate(context);
        } else {
            String attr = expr.attrExpression.evaluate(context);
            // Text before the first dot names a node and the rest names the attribute:
            // "item.title" reads title from lookupNode("item"). Without a dot pos is -1, so
            // substring(pos + 1) is the whole text, read from the current node.
            int pos = attr.indexOf('.');
            name = pos != -1 ? context.lookupNode(attr.substring(0,
                    pos)).getAttribute(attr.substring(pos + 1)) : context.getCurrentNode()
                    .getAttribute(attr.substring(pos + 1));
        }
        return name;
    }

    @Override
    public void setChildHandler(ElementDef child) {
        // Only DefaultCase children are registered and kept; other children are ignored here, and
        // a later DefaultCase replaces an earlier one.
        if (child.handler instanceof DefaultCase) {
            element.registerChild(child);
            this.childHandler = (DefaultCase) child.handler;
        }
    }

    public String getName() {
        return name;
    }

    static final ChannelType ELEMENT_NAMES = new ChannelType("select",
            "rsb:select", "api:select", "arc:select", "switch");

    private ElementDef element;

    private String name;

    private ExpressionSource valueExpression;

    private ExpressionSource attrExpression;

    private DefaultCase childHandler;

}
