package BelmeVo;

import java.util.Hashtable;

/**
 * Reads a query's rows into its context, one page per run: the caller runs a reader for each page
 * with the inputs the last page left, such as rows@next.
 */
public abstract class QueryReader {
    protected CommandContext context;
    protected ConnectionContext connection;
    protected QueryStatement query;
    protected Inputs inputs;
    // The table's columns as DESCRIBE reports them.
    protected ColumnSet columns;

    public void init(CommandContext context, ConnectionContext connection, QueryStatement query, Inputs inputs, ColumnSet columns) {
        this.context = context;
        this.connection = connection;
        this.query = query;
        this.inputs = inputs;
        this.columns = columns;
    }

    public abstract void runQuery() throws CommandException;

    public abstract void readMessages() throws CommandException;

    // Values by name; a null value removes the name.
    public static class Inputs {
        private final Hashtable<String, String> values = new Hashtable<String, String>();

        public String getValue(String name) {
            return values.get(name);
        }

        public void setValue(String name, String value) {
            if (value == null)
                values.remove(name);
            else
                values.put(name, value);
        }
    }
}
