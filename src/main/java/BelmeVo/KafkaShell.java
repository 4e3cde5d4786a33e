package BelmeVo;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the SQL statements read from standard input, separated by ';', against one connection and
 * prints each result row as Name=Value pairs, then the row count; a failed statement prints
 * "ERROR: message" and the next one runs. Values in the SQL are @name parameters given as
 * name=value arguments.
 *
 *   java BelmeVo.KafkaShell "BootstrapServers=127.0.0.1:9092;..." [name=value ...] < statements.sql
 */
public class KafkaShell {
    /**
     * (?is) matches DESCRIBE in any case and across lines. The name is one run of non-space
     * characters, and matches() allows nothing after it.
     */
    private static final Pattern DESCRIBE = Pattern.compile("(?is)DESCRIBE\\s+(\\S+)");

    public static void main(String[] args) throws IOException {
        // Exit code 2 marks a usage error. Standard input is not read.
        if (args.length == 0) {
            System.err.println("usage: KafkaShell \"Name=Value;...\" [name=value ...] < statements.sql");
            System.exit(2);
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        for (int i = 1; i < args.length; i++) {
            // Each argument must hold '='. The name is what comes before the first '=', so a value
            // may itself contain '='.
            int eq = args[i].indexOf('=');
            String value = args[i].substring(eq + 1);
            // A value that reads as a number or a boolean is given as one, as a literal would be.
            try {
                // Examples: x=42 gives BigDecimal 42, x=1e3 gives 1E+3, and x=007 gives 7, losing
                // its zeros. x=TRUE gives Boolean true, and x=abc stays text.
                params.put(args[i].substring(0, eq), new BigDecimal(value));
            } catch (NumberFormatException e) {
                boolean bool = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
                params.put(args[i].substring(0, eq), bool ? Boolean.valueOf(value) : value);
            }
        }
        // All of standard input is read before the first statement runs.
        run(args[0], params, new String(System.in.readAllBytes(), StandardCharsets.UTF_8), System.out);
    }

    // Returns the rows of all statements.
    public static ArrayList<LinkedHashMap<String, String>> run(String connectionString, Map<String, Object> params, String sql, PrintStream out) {
        // One connection serves every statement.
        ConnectionContext conn = new ConnectionContext(connectionString);
        ArrayList<LinkedHashMap<String, String>> all = new ArrayList<LinkedHashMap<String, String>>();
        for (String statement : statements(sql)) {
            // A failure ends only this statement. Its rows are left out of the returned list.
            try {
                ArrayList<LinkedHashMap<String, String>> rows = execute(conn, statement, params).getRows();
                for (LinkedHashMap<String, String> row : rows) {
                    StringBuilder line = new StringBuilder();
                    for (Map.Entry<String, String> field : row.entrySet())
                        line.append(line.length() > 0 ? ", " : "").append(field.getKey()).append('=').append(field.getValue());
                    out.println(line);
                }
                out.println("(" + rows.size() + " rows)");
                all.addAll(rows);
            } catch (Exception ex) {
                out.println("ERROR: " + StringUtil.messageOf(ex));
            }
        }
        return all;
    }

    // Runs one statement with a context of its own; DESCRIBE t runs with parameter TableName=t.
    private static ExecutionContext execute(ConnectionContext conn, String sql, Map<String, Object> params) throws CommandException {
        // Each statement gets a fresh context, so rows and attributes from one statement do not
        // reach the next.
        ExecutionContext ctx = new ExecutionContext();
        ctx.setAttribute("connection", conn);
        Matcher describe = DESCRIBE.matcher(sql);
        if (describe.matches()) {
            ctx.setParameter("TableName", describe.group(1));
            new DescribeTableCommand().execute(ctx);
            return ctx;
        }
        QueryStatement query = new QueryStatement(sql, params);
        ctx.setAttribute("query", query);
        if (query.getStatement() instanceof TableDefinition)
            new CreateTableCommand().execute(ctx);
        // SELECT: a reader per page with this context, while the page provider sets a next page.
        else if (query.getStatement() instanceof SelectStatement)
            select(conn, ctx, query);
        // INSERT: its statement object.
        else if (query.getStatement() instanceof InsertStatement)
            new KafkaInsertStatement().init(ctx).execute();
        else
            throw ExceptionFactory.create(MessageFormatter.message("Statement not supported: {0}", sql).build());
        return ctx;
    }

    // Each page runs with the rows@next the last one set; the query's consumer is closed at the end.
    private static void select(ConnectionContext conn, ExecutionContext ctx, QueryStatement query) throws CommandException {
        // The same id is used in the finally below to find this query's consumer.
        String queryId = UUID.randomUUID().toString();
        ctx.setAttribute("queryid", queryId);
        ColumnSet columns = ColumnSet.describe(conn, query.getTable().getName());
        // The inputs outlive the pages, so rows@next carries from one page's reader to the next.
        QueryReader.Inputs inputs = new QueryReader.Inputs();
        try {
            do {
                // A new provider for each page, so a next page left over from the previous page
                // cannot repeat.
                PageProvider pages = new PageProvider();
                ctx.setAttribute("pageprovider", pages);
                KafkaRecordReader reader = new KafkaRecordReader();
                reader.init(ctx, conn, query, inputs, columns);
                reader.runQuery();
                // A null from getNextPage ends the loop. The first page runs with no rows@next
                // set.
                inputs.setValue("rows@next", pages.getNextPage());
            } while (inputs.getValue("rows@next") != null);
        } finally {
            // This runs even when a page fails. If no consumer was made, nothing is closed.
            MessageConsumer consumer = MessageConsumer.resume(conn, queryId);
            if (consumer != null)
                consumer.close();
        }
    }

    // The statements between semicolons outside quoted text, trimmed; empty ones are skipped.
    private static ArrayList<String> statements(String sql) {
        ArrayList<String> list = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        // i runs up to the length, so the text after the last ';' also forms a statement.
        for (int i = 0; i <= sql.length(); i++) {
            // Each quote flips quoting. A doubled '' flips twice and stays quoted, so 'a;''b' is
            // one literal and its ';' does not split.
            if (i < sql.length() && sql.charAt(i) == '\'')
                quoted = !quoted;
            if (i == sql.length() || (sql.charAt(i) == ';' && !quoted)) {
                String statement = sql.substring(start, i).trim();
                if (!statement.isEmpty())
                    list.add(statement);
                start = i + 1;
            }
        }
        return list;
    }
}
