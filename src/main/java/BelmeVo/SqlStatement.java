package BelmeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed statement. values (rows of VALUES, or the SET values as one row) and select (the
 * inner SELECT of INSERT, UPDATE, UPSERT or DELETE ... SELECT) are filled by the parser for the
 * kinds that have them.
 */
public abstract class SqlStatement {
    /**
     * Starts empty rather than null, so callers can loop over it without a check.
     */
    protected ColumnList columns = new ColumnList();
    protected TableReference table;
    protected Expression criteria;
    /**
     * Entry i of each row belongs to column i of columns; empty for kinds without VALUES or SET.
     */
    protected List<Expression[]> values = new ArrayList<Expression[]>();
    protected SelectStatement select;

    public ColumnList getColumns() {
        return columns;
    }

    public TableReference getTable() {
        return table;
    }

    // The WHERE condition, null when none.
    public Expression getCriteria() {
        return criteria;
    }

    public SelectStatement getSelect() {
        return select;
    }
}
