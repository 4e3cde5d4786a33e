package BelmeVo;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * An object representing an element of a Template that will contribute to
 * the result stream during rendering.
 *
 */
public class PrintOutput implements ElementNode {
    /**
     * Names under which the print element is recognised.
     */
    static final ChannelType NAMES = new ChannelType("print",
            "rsb:print", "api:print", "arc:print");
    /**
     * A result name for the result.
     */
    private String resultName = null;
    /**
     * A buffer for gathering the literal text.
     */
    private StringBuffer buffer = new StringBuffer();
    /**
     * An expression source used if the print element text contains expressions.
     */
    private ExpressionSource formatter;
    /**
     * A Boolean flag that is set if the formatter should use literal processing
     * for the output and no expression will be used for any text.
     */
    boolean literal = false;
    /**
     * A print object references a ElementDef record that represents the
     * text of output data.
     */
    private ElementDef element;
    /**
     * A boolean value indicating whether the printed data is also written
     * to the context's feed stream.
     */
    boolean printToFeed = false;

    /**
     * Create an initialized print object.
     */
    public PrintOutput(ElementDef element) throws TemplateException {
        this.element = element;

        // The result name is resolved from the element's tag, which may be any of the names in
        // NAMES.
        resultName = NAMES.resolveName(element);
        // Pre-load the buffer with the initial element text.
        buffer.append(this.element.text);
        // Read each attribute of the element.
        Enumeration e = this.element.attributes.elements();
        while (e.hasMoreElements()) {
            AttributeEntry entry = (AttributeEntry) e.nextElement();
            String name = entry.getName();
            String value = entry.getValue();
            // Only printtofeed and literal are accepted; an attribute with any other name fails
            // construction.
            if (name.equalsIgnoreCase("printtofeed")
                    && value.toLowerCase().equals("true")) {
                printToFeed = true;
            } else if (name.equalsIgnoreCase("literal")
                    && value.toLowerCase().equals("true")) {
                literal = true;
            } else {
                throw new TemplateException(getName(), "Unknown attribute "
                        + '"' + name + "\".", this.element);
            }
        }
    }

    /**
     * Append literal text to the print object.
     */
    void append(String text) throws CommandException {
        buffer.append(text);
    }

    @Override
    public void execute(RenderContext context) throws CommandException {
        // The position is set before entering, so a failure is reported against this element; exit
        // always runs.
        context.setCurrentLine(element.line);
        context.enter(this);
        try {
            PrintOutput.writeTo(this, context);
        } catch (CommandException e) {
            context.reportError(this, e);
            throw e;
        } finally {
            context.exit(this);
        }
    }

    static public void writeTo(PrintOutput po, RenderContext cx)
        throws CommandException
    {
        try {
            byte[] data = null;
            // A null result means nothing was rendered, and neither stream is written.
            data = renderBytes(po, cx, TemplateOptions.useAsync);
            if (data == null) {
                return;
            }
            /*
             * Write the data to the context's output stream.
             */
            OutputStream w;
            w = cx.getOutput();
            if (w != null)
                w.write(data);
            /*
             * If this print command is marked as printToFeed, and
             * there is a pipe expecting forwarding, write to it.
             */
            if (po.printToFeed && cx.feed != null)
                cx.feed.write(data);
        } catch (Exception e) {
            // Every failure, including I/O errors, is rethrown as a TemplateException tied to this
            // element.
            throw new TemplateException(po.getName(), ExceptionText.describe(e),
                po.element);
        }
    }

    static byte[] renderBytes(PrintOutput po, RenderContext cx, boolean async)
            throws CommandException
    {
        byte[] data = null;
        String text = renderText(po, cx);
        if (text != null) {
            // The async flag picks which Base64Codec conversion turns the text into bytes.
            if (async) {
                data = Base64Codec.toBytes(text);
            } else {
                data = Base64Codec.toPlainBytes(text);
            }
        }
        return data;
    }

    static String renderText(PrintOutput po, RenderContext cx)
        throws CommandException
    {
        String text = "";
        // Literal mode returns the buffered text as is, without evaluating expressions.
        if (po.literal) {
            text = po.buffer.toString();
        } else {
            // The expression source is built lazily on first render and reused, so text appended
            // later is not seen.
            if (po.formatter == null) {
                po.formatter =
                    new ExpressionSource(po.buffer.toString(),
                        po.element, false);
            }
            text = po.formatter.evaluate(cx);
        }
        return text;
    }

    /**
    * Returns the print command result name.
    */
    public String getName() {
        return resultName;
    }
}
