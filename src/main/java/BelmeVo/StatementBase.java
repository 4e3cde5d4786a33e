package BelmeVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A statement that writes rows to a table. INSERT INTO name#TEMP keeps its rows on the connection;
 * INSERT ... SELECT ... FROM name#TEMP sends the rows kept there (insertBulkRows); any other INSERT
 * sends its VALUES rows (writeRows). The result rows go to the context as its rows.
 */
public abstract class StatementBase {
    protected ConnectionContext settings;
    protected CommandContext context;
    protected QueryStatement statement;
    protected ColumnSet schema;
    protected List<Row> results = new ArrayList<Row>();
    protected Vector<Row> rowResults = new Vector<Row>();
    protected ColumnMetadata[] resultColumns;
    protected TempTables tempTables;

    // Takes the connection and the parsed statement from the context's attributes.
    public StatementBase init(CommandContext context) {
        this.context = context;
        // Both the "connection" and "query" attributes must be set before init; settings is used
        // on the next line.
        this.settings = (ConnectionContext) context.getAttribute("connection");
        this.statement = (QueryStatement) context.getAttribute("query");
        this.tempTables = settings.getTempTables();
        return this;
    }

    public abstract void writeRows() throws CommandException;

    public abstract void insertBulkRows(RowCursor reader) throws CommandException;

    public void execute() throws CommandException {
        String table = statement.getTable().getName();
        StatementData data = statement.getData();
        // The #TEMP suffix matches in any case. Such an INSERT only keeps its rows and commits no
        // result rows.
        if (StringUtil.endsWith(table, "#TEMP", true)) {
            keepRows(table, data);
            return;
        }
        // Also stored on data.table, so the subclass's write methods see the target's columns.
        schema = data.table = ColumnSet.describe(settings, table);
        SelectStatement select = statement.getSelect();
        if (select == null) {
            writeRows();
        } else {
            String source = select.getTable().getName();
            // Only a #TEMP table can be the source; any other source gets the same error as a temp
            // table that was never filled.
            RowCursor rows = StringUtil.endsWith(source, "#TEMP", true) ? tempTables.open(source) : null;
            if (rows == null)
                throw ExceptionFactory.create(MessageFormatter.message("The temp table [{0}] does not exist.", source).build());
            insertBulkRows(rows);
        }
        // All of results are committed before any of rowResults. Each row is copied name by name
        // into a fresh context row.
        for (List<Row> list : List.of(results, rowResults)) {
            for (Row row : list) {
                Row out = context.newRow();
                for (String name : row.getNames())
                    out.set(name, row.get(name));
                context.commitRow();
            }
        }
    }

    // The VALUES rows as text, SQL NULL as null.
    private void keepRows(String table, StatementData data) {
        String[] names = new String[data.getColumns().size()];
        for (int i = 0; i < names.length; i++)
            names[i] = data.getColumns().get(i).getName();
        ArrayList<String[]> rows = new ArrayList<String[]>();
        for (Expression[] values : data.getRows()) {
            String[] row = new String[values.length];
            for (int i = 0; i < row.length; i++)
                row[i] = values[i].getConstant().getString(null);
            rows.add(row);
        }
        tempTables.insert(table, names, rows);
    }
}
