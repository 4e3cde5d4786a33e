package BelmeVo;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table's columns as DESCRIBE reports them, each with the fields of its DESCRIBE row as
 * attributes (other:resolvedformat, other:resolvedkeyformat, other:inkey, ...).
 */
public class TableSchema {
    private final ColumnMetadata[] columns;

    private TableSchema(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    // Runs DESCRIBE table in a context of its own.
    public static TableSchema describe(ConnectionContext conn, String table) throws CommandException {
        ExecutionContext ctx = new ExecutionContext();
        ctx.setAttribute("connection", conn);
        ctx.setParameter("TableName", table);
        new DescribeTableCommand().execute(ctx);
        ColumnMetadata[] columns = new ColumnMetadata[ctx.getRows().size()];
        for (int i = 0; i < columns.length; i++) {
            LinkedHashMap<String, String> row = ctx.getRows().get(i);
            Hashtable<String, String> attributes = new Hashtable<String, String>();
            for (Map.Entry<String, String> field : row.entrySet())
                if (field.getValue() != null)
                    attributes.put(field.getKey(), field.getValue());
            columns[i] = new ColumnMetadata(i, conn.getCatalog(), conn.getSchema(), table, table, row.get("ColumnName"), row.get("ColumnName"),
                    SqlTypes.toJdbcType(row.get("DataTypeName")), 0, 0, 0, "true".equals(row.get("IsKey")), false,
                    !"true".equals(row.get("IsInsertable")), !"true".equals(row.get("IsRequired")), false, false, false,
                    row.get("Description"), row.get("SystemDataType"), attributes);
        }
        return new TableSchema(columns);
    }

    public ColumnMetadata[] getColumns() {
        return columns;
    }

    public ColumnMetadata getColumn(int index) {
        return columns[index];
    }

    public boolean hasColumn(String name) {
        return find(name) != null;
    }

    public String getColumnProperty(String name, String property) {
        return find(name).getAttribute(property);
    }

    private ColumnMetadata find(String name) {
        for (ColumnMetadata c : columns)
            if (StringUtil.equalsIgnoreCase(c.getName(), name))
                return c;
        return null;
    }
}
