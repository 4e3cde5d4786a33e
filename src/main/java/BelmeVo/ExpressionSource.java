package BelmeVo;

import java.util.Vector;

/**
 * Text with [...] expressions: [name] is the current item's attribute, [item.attr] a named item's
 * and [ns.name] a name from the PropertyProvider registered for namespace ns. A [ with no ] after
 * it is plain text.
 */
public class ExpressionSource {
    private final String text;
    private final ElementDef element;
    // Required: a name with no value fails; otherwise it gives "".
    private final boolean required;

    public ExpressionSource(String text, ElementDef element) {
        this(text, element, true);
    }

    public ExpressionSource(String text, ElementDef element, boolean required) {
        this.text = text;
        this.element = element;
        this.required = required;
    }

    public String evaluate(RenderContext context) throws CommandException {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int open;
        int close;
        // Brackets do not nest: the first ] after a [ closes it. "[a[b]]" reads the name "a[b" and
        // keeps the last ] as text.
        while ((open = text.indexOf('[', pos)) != -1 && (close = text.indexOf(']', open)) != -1) {
            String name = text.substring(open + 1, close).trim();
            String value = valueOf(name, context);
            if (value == null && required)
                throw new TemplateException(element.tag, "No value for [" + name + "].", element);
            // Example: "Hi [name]!" with name Bob gives "Hi Bob!". When not required and unset, it
            // gives "Hi !".
            sb.append(text, pos, open).append(value == null ? "" : value);
            pos = close + 1;
        }
        // Text after the last closed bracket, including a lone [, is copied as is.
        return sb.append(text.substring(pos)).toString();
    }

    private static String valueOf(String name, RenderContext context) throws CommandException {
        // Only the first dot splits: for [ns.a.b] the provider is asked for "a.b".
        int dot = name.indexOf('.');
        if (dot == -1)
            return context.getCurrentNode().getAttribute(name);
        String prefix = name.substring(0, dot);
        PropertyProvider provider = context.getProvider(prefix);
        // A registered provider wins over an item of the same name.
        if (provider != null) {
            Vector values = provider.getValues(name.substring(dot + 1));
            // Only the first of several values is used. An empty or null result counts as no
            // value.
            return values == null || values.isEmpty() ? null : String.valueOf(values.get(0));
        }
        TemplateNode node = context.lookupNode(prefix);
        return node == null ? null : node.getAttribute(name.substring(dot + 1));
    }
}
