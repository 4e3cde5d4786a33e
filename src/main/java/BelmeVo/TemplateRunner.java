package BelmeVo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders a template file: java BelmeVo.TemplateRunner template [--sql "SELECT ..."] name=value ...
 * A name=value input is an attribute of the input item (item "input"); item.attr=value sets an
 * attribute of the item named item. The printed text goes to standard output, then the feed
 * (pushed items and printtofeed text) after a "--- feed ---" line.
 */
public class TemplateRunner {
    public static void main(String[] args) throws Exception {
        String sql = null;
        Map<String, Object> inputs = new LinkedHashMap<String, Object>();
        // args[0] is the template path, so options and inputs start at index 1.
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--sql")) {
                // The statement is the next argument and is consumed here, not taken as an input.
                sql = args[++i];
            } else {
                int eq = args[i].indexOf('=');
                // Splits at the first '=', so a value may contain '=': a=b=c gives a -> "b=c".
                inputs.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        // Both are buffered so the feed always follows all printed text, even after an error.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream feed = new ByteArrayOutputStream();
        int status = 0;
        try {
            render(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"), sql, inputs, out, feed);
        } catch (CommandException e) {
            System.err.println(e.getMessage());
            status = 1;
        }
        System.out.write(out.toByteArray());
        if (feed.size() > 0) {
            // The separator always starts on a line of its own, whether or not the printed text
            // ended with a newline.
            System.out.print(out.toString().endsWith("\n") ? "--- feed ---\n" : "\n--- feed ---\n");
            System.out.write(feed.toByteArray());
        }
        System.out.flush();
        // Status 1 only after a CommandException, once the partial output has been printed.
        System.exit(status);
    }

    static void render(String template, String sql, Map<String, Object> inputs, OutputStream out, OutputStream feed)
            throws CommandException {
        ElementDef root = ElementDef.parse(template);
        TemplateNode input = new TemplateNode("input");
        RenderContext context = new RenderContext(input, out, feed);
        for (Map.Entry<String, Object> e : inputs.entrySet()) {
            String name = e.getKey();
            int dot = name.indexOf('.');
            // A dotted name addresses a named item, e.g. rss.title=x; a missing item is created
            // and added.
            TemplateNode node = dot == -1 ? input : context.lookupNode(name.substring(0, dot));
            if (node == null)
                context.addItem(node = new TemplateNode(name.substring(0, dot)));
            // Without a dot, dot + 1 is 0, so the whole name is the attribute.
            node.setValue(name.substring(dot + 1), String.valueOf(e.getValue()));
        }
        // The statement's parts as [_query.name], its @name parameters taken from the inputs.
        if (sql != null)
            context.addProvider(new QueryPropertyResolver(new QueryStatement(sql, inputs), null, 0));
        try {
            root.executeChildren(null, context);
        } catch (CommandException e) {
            // Template errors name their line already; others get the line they failed on.
            if (e instanceof TemplateException)
                throw e;
            // The code of the failing command is kept; only the message gains the line.
            throw new CommandException(e.getCode(), "line " + context.errorLine + ": " + e.getMessage());
        }
    }
}
