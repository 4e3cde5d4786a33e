package BelmeVo;

import java.util.List;

/**
 * INSERT INTO t (columns) VALUES (...)[, (...)], or INSERT INTO t (columns) SELECT ...
 */
public class InsertStatement extends SqlStatement {
    // The VALUES rows, matching getColumns(); empty for the SELECT form.
    public List<Expression[]> getValues() {
        return values;
    }

    public SelectStatement getSelect() {
        return select;
    }
}
