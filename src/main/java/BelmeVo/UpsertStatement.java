package BelmeVo;

import java.util.List;

/**
 * UPSERT INTO t (columns) VALUES (...)[, (...)], or UPSERT INTO t (columns) SELECT ...
 */
public class UpsertStatement extends SqlStatement {
    // The VALUES rows, matching getColumns(); empty for the SELECT form.
    public List<Expression[]> getValues() {
        return values;
    }

    public SelectStatement getSelect() {
        return select;
    }
}
