package BelmeVo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * The state of one rendering: the output and feed streams, the items by name, the current item,
 * the property providers by namespace and the line being run.
 */
public class RenderContext {
    // Where pushed items and printtofeed text go.
    OutputStream feed;
    TemplateOptions settings = new TemplateOptions();
    // Flag 8: push leaves title and description alone.
    int flags;
    // The line of the innermost element that reported a failure, 0 while none has.
    int errorLine;

    private OutputStream output;
    private final TemplateNode currentNode;
    private final Map<String, TemplateNode> items = new HashMap<String, TemplateNode>();
    private final Map<String, PropertyProvider> providers = new HashMap<String, PropertyProvider>();
    private final Stack<Integer> lines = new Stack<Integer>();
    private final Stack<TemplateNode> metas = new Stack<TemplateNode>();
    private int line;

    public RenderContext(TemplateNode currentNode, OutputStream output, OutputStream feed) {
        this.currentNode = currentNode;
        this.output = output;
        this.feed = feed;
        addItem(currentNode);
    }

    public void addItem(TemplateNode node) {
        items.put(node.name, node);
    }

    public void addProvider(PropertyProvider provider) {
        providers.put(provider.getNamespace(), provider);
    }

    PropertyProvider getProvider(String namespace) {
        return providers.get(namespace);
    }

    public TemplateNode lookupNode(String name) {
        return items.get(name);
    }

    public TemplateNode getCurrentNode() {
        return currentNode;
    }

    public void setCurrentLine(int line) {
        this.line = line;
    }

    // Elements set their line and enter; exit goes back to the enclosing element's line.
    public void enter(ElementNode node) {
        lines.push(line);
    }

    public void exit(ElementNode node) {
        lines.pop();
        line = lines.isEmpty() ? 0 : lines.peek();
    }

    // Each enclosing element reports the same failure on its way out; the first report has its line.
    public void reportError(ElementNode node, CommandException e) {
        if (errorLine == 0)
            errorLine = line;
    }

    public OutputStream getOutput() {
        return output;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void pushMeta(TemplateNode meta) {
        metas.push(meta);
    }

    public void popMeta() {
        metas.pop();
    }

    // Writes the item to the feed as "[item name]" and "attr: value" lines, then the meta item the
    // same way, then an empty line.
    public void render(TemplateNode node) throws CommandException {
        StringBuilder sb = new StringBuilder();
        write(sb, "item", node);
        if (!metas.isEmpty())
            write(sb, "meta", metas.peek());
        try {
            feed.write(Base64Codec.toPlainBytes(sb.append('\n').toString()));
        } catch (IOException e) {
            throw ExceptionFactory.wrap(e);
        }
    }

    private static void write(StringBuilder sb, String kind, TemplateNode node) {
        sb.append('[').append(kind).append(' ').append(node.name).append("]\n");
        for (Map.Entry<String, Vector> e : node.attributes.entrySet())
            for (Object value : e.getValue())
                sb.append(e.getKey()).append(": ").append(value).append('\n');
    }
}
