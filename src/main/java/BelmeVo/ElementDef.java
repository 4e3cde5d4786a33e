package BelmeVo;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One element of a parsed template: its tag, attributes, text, line, children and handler. Text
 * between elements becomes a child of its own, printed (a "print" element without attributes).
 */
public class ElementDef {
    // Tags look like <rsb:select value="[x]">, </rsb:select> or <rsb:push item="out"/>. Only the
    // tags that some element's ChannelType lists are elements; any other tag is text.
    private static final Pattern TAG = Pattern.compile(
            "<(/?)([\\w:]+)((?:\\s+[\\w:]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>");
    /**
     * Values may use double or single quotes. The quotes are dropped, and nothing inside them is
     * unescaped.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final ChannelType[] ELEMENTS = { ExpressionTag.ELEMENT_NAMES, CaseTag.NAMES,
            DefaultCase.NAMES, PrintOutput.NAMES, TemplateItem.PUSH };

    final String tag;
    final Vector<AttributeEntry> attributes = new Vector<AttributeEntry>();
    // The element's own text, all its text children together.
    String text = "";
    final int line;
    ElementNode handler;
    private final Vector<ElementDef> children = new Vector<ElementDef>();

    ElementDef(String tag, int line) {
        this.tag = tag;
        this.line = line;
    }

    public Vector getChildren() {
        return children;
    }

    public void registerChild(ElementDef child) {
        // A child is added only once; the same object added again is ignored.
        if (!children.contains(child))
            children.add(child);
    }

    // Runs the children for node (null for the root) at this element's line.
    void executeChildren(ElementNode node, RenderContext context) throws CommandException {
        context.setCurrentLine(line);
        context.enter(node);
        try {
            // Children run in document order, each through the handler that parse gave it.
            for (ElementDef child : children)
                child.handler.execute(context);
        } finally {
            // Runs even when a child throws, so every enter is paired with an exit.
            context.exit(node);
        }
    }

    // Parses the template into a root element whose children are its top-level elements and text.
    static ElementDef parse(String template) throws TemplateException {
        Vector<ElementDef> open = new Vector<ElementDef>();
        open.add(new ElementDef(null, 1));
        Matcher m = TAG.matcher(template);
        int pos = 0;
        while (m.find()) {
            // Tags that are not elements are skipped here and stay in the text that follows.
            if (!isElement(m.group(2)))
                continue;
            // The text before the tag goes to the innermost open element.
            addText(open.lastElement(), template, pos, m.start());
            pos = m.end();
            int line = lineAt(template, m.start());
            if (m.group(1).length() > 0) {
                ElementDef closed = open.lastElement();
                // A closing tag must match the innermost open tag, ignoring case. A close with
                // nothing open fails.
                if (open.size() == 1 || !closed.tag.equalsIgnoreCase(m.group(2)))
                    throw new TemplateException(m.group(2), "Unexpected </" + m.group(2) + ">.", new ElementDef(m.group(2), line));
                open.remove(open.size() - 1);
                continue;
            }
            ElementDef def = new ElementDef(m.group(2), line);
            Matcher a = ATTRIBUTE.matcher(m.group(3));
            while (a.find())
                def.attributes.add(new AttributeEntry(a.group(1), a.group(2) != null ? a.group(2) : a.group(3)));
            open.lastElement().registerChild(def);
            // A self-closing tag such as <rsb:push/> takes no children and is not pushed.
            if (m.group(4).length() == 0)
                open.add(def);
        }
        addText(open.lastElement(), template, pos, template.length());
        // An element still open at the end fails, naming the innermost one.
        if (open.size() > 1)
            throw new TemplateException(open.lastElement().tag, "Missing </" + open.lastElement().tag + ">.", open.lastElement());
        ElementDef root = open.firstElement();
        // The root gets no handler; only its children are built.
        for (ElementDef child : root.children)
            child.createHandlers();
        return root;
    }

    // Children first, so a parent element is built with its children's handlers in place.
    private void createHandlers() throws TemplateException {
        for (ElementDef child : children)
            child.createHandlers();
        // The order of these checks decides which handler a tag gets when two lists match it.
        // Anything unmatched, including "print" text, prints.
        if (ExpressionTag.ELEMENT_NAMES.matches(tag))
            handler = new ExpressionTag(this);
        else if (CaseTag.NAMES.matches(tag))
            handler = new CaseTag(this);
        else if (DefaultCase.NAMES.matches(tag))
            handler = new DefaultCase(this);
        else if (TemplateItem.PUSH.matches(tag))
            handler = new TemplateItem(this);
        else
            handler = new PrintOutput(this);
        // The children's handlers already exist here, so the parent receives each child ready to
        // run.
        if (handler instanceof ParentNode)
            for (ElementDef child : children)
                ((ParentNode) handler).setChildHandler(child);
    }

    private static boolean isElement(String tag) {
        for (ChannelType names : ELEMENTS)
            if (names.matches(tag))
                return true;
        return false;
    }

    private static void addText(ElementDef parent, String template, int start, int end) {
        // An empty span, such as the gap between two adjacent tags, makes no text child.
        if (start == end)
            return;
        ElementDef text = new ElementDef("print", lineAt(template, start));
        text.text = template.substring(start, end);
        parent.text += text.text;
        parent.registerChild(text);
    }

    private static int lineAt(String template, int pos) {
        // Lines count from 1. Each call scans from the start of the template, so the cost grows
        // with pos.
        int line = 1;
        for (int i = 0; i < pos; i++)
            if (template.charAt(i) == '\n')
                line++;
        return line;
    }
}
