package BelmeVo;

import java.util.List;

/**
 * UPDATE t SET column = value, ... [WHERE ...], or UPDATE t (columns) SELECT ...
 */
public class UpdateStatement extends SqlStatement {
    // The SET values as one row, matching getColumns(); empty for the SELECT form.
    public List<Expression[]> getValues() {
        return values;
    }

    public SelectStatement getSelect() {
        return select;
    }
}
