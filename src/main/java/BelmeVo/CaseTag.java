/*
 * Handles one case element. The constructor validates its attributes and keeps the value
 * expression. matches compares a given string with that expression, evaluating it on every call.
 * execute runs the element's children.
 */
package BelmeVo;

import java.util.Enumeration;

/**
 * A case of a select: runs its children when its value equals the select's value.
 */
public class CaseTag implements ElementNode {
    static final ChannelType NAMES = new ChannelType("case", "rsb:case", "api:case", "arc:case");

    private final ElementDef element;
    private ExpressionSource valueExpression;

    public CaseTag(ElementDef element) throws TemplateException {
        this.element = element;
        String name = NAMES.resolveName(element);
        Enumeration attrs = element.attributes.elements();
        // Only a value attribute, in any letter case, is allowed, and any other name throws. If
        // value is written twice, the later one wins.
        while (attrs.hasMoreElements()) {
            AttributeEntry attr = (AttributeEntry) attrs.nextElement();
            if (!attr.getName().equalsIgnoreCase("value"))
                throw new TemplateException(name, "Unknown attribute " + attr.getName() + ".", element);
            valueExpression = new ExpressionSource(attr.getValue(), element);
        }
        if (valueExpression == null)
            throw new TemplateException(name, "The parameter value must be specified for " + name + ".", element);
    }

    public boolean matches(String value, RenderContext context) throws CommandException {
        // The comparison is exact and case-sensitive, so "A" does not match "a".
        return value.equals(valueExpression.evaluate(context));
    }

    @Override
    public void execute(RenderContext context) throws CommandException {
        element.executeChildren(this, context);
    }
}
