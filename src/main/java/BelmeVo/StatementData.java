package BelmeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * What an INSERT gives to write: its column list, its VALUES rows, the SELECT that is the source
 * of INSERT ... SELECT, and the target table's columns once the statement has read them.
 */
public class StatementData {
    private final ArrayList<ColumnSpec> columns = new ArrayList<ColumnSpec>();
    private final List<Expression[]> rows;
    private final SelectStatement source;
    /**
     * Set by StatementBase.execute after it describes the target table; null until then.
     */
    ColumnSet table;

    StatementData(SqlStatement s) {
        for (int i = 0; i < s.getColumns().size(); i++)
            columns.add(new ColumnSpec(((ColumnReference) s.getColumns().get(i)).getName(), "string"));
        // The statement's own list and SELECT are used, not copies.
        this.rows = s.values;
        this.source = s.select;
    }

    public List<ColumnSpec> getColumns() {
        return columns;
    }

    public List<Expression[]> getRows() {
        return rows;
    }

    public SelectStatement getSource() {
        return source;
    }

    public ColumnSet getTable() {
        return table;
    }
}
