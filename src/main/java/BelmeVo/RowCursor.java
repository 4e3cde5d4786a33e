package BelmeVo;

import java.util.List;

/**
 * Reads rows of named text columns one at a time, as a temp table keeps them.
 */
public class RowCursor {
    private final String[] columns;
    private final List<String[]> rows;
    private int position = -1;

    public RowCursor(String[] columns, List<String[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public String[] getColumnNames() {
        return columns;
    }

    public boolean next() {
        return ++position < rows.size();
    }

    // Matched case-insensitively; -1 when there is no such column.
    public int findColumn(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (StringUtil.equalsIgnoreCase(columns[i], name))
                return i;
        }
        return -1;
    }

    // Null for SQL NULL, for no such column, and for a column added after the row was kept.
    public String getString(int index) {
        String[] row = rows.get(position);
        return index < 0 || index >= row.length ? null : row[index];
    }
}
