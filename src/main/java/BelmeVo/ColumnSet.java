/*
 * Runs DESCRIBE for one table through DescribeTableCommand and turns each result row into a
 * ColumnMetadata, keeping the row's other: fields as its attributes. The other methods then read
 * those columns by position or by name, with names matched ignoring case.
 */
package BelmeVo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table's columns with their other: attributes (resolvedformat, resolvedkeyformat, aggregate,
 * inkey), as DESCRIBE reports them.
 */
public class ColumnSet {
    private final ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();

    public static ColumnSet describe(ConnectionContext conn, String table) throws CommandException {
        ExecutionContext ctx = new ExecutionContext();
        ctx.setAttribute("connection", conn);
        ctx.setParameter("TableName", table);
        new DescribeTableCommand().execute(ctx);
        ColumnSet set = new ColumnSet();
        for (LinkedHashMap<String, String> row : ctx.getRows()) {
            Hashtable<String, String> attributes = new Hashtable<String, String>();
            // Hashtable refuses null values, so fields without a value are left out instead of
            // stored.
            for (Map.Entry<String, String> field : row.entrySet())
                if (field.getKey().startsWith("other:") && field.getValue() != null)
                    attributes.put(field.getKey(), field.getValue());
            String name = row.get("ColumnName");
            // The index is the list size before adding, so columns are numbered 0, 1, 2 in row
            // order. A column is nullable unless IsRequired is exactly "true", and size, precision
            // and scale stay 0.
            set.columns.add(new ColumnMetadata(set.columns.size(), row.get("BaseCatalogName"), row.get("BaseSchemaName"), table, table,
                    name, name, SqlTypes.toJdbcType(row.get("DataTypeName")), 0, 0, 0, "true".equals(row.get("IsKey")), false, true,
                    !"true".equals(row.get("IsRequired")), false, false, false, row.get("Description"), row.get("SystemDataType"), attributes));
        }
        return set;
    }

    public ColumnMetadata getColumn(int index) {
        return columns.get(index);
    }

    public int getCount() {
        return columns.size();
    }

    public String getAttribute(int index, String name) {
        return columns.get(index).getAttribute(name);
    }

    public ArrayList<ColumnMetadata> getAll() {
        return columns;
    }

    public boolean hasColumn(String name) {
        return find(name) != null;
    }

    public String getColumnProperty(String name, String property) {
        // The name must belong to a column of the set, since find gives null for any other name.
        return find(name).getAttribute(property);
    }

    /**
     * Returns the first column whose name matches ignoring case, or null.
     */
    private ColumnMetadata find(String name) {
        for (ColumnMetadata column : columns)
            if (StringUtil.equalsIgnoreCase(column.getName(), name))
                return column;
        return null;
    }
}
