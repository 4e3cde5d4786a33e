package BelmeVo;

/**
 * Lists the columns that an UPDATE or UPSERT sets to NULL, comma-separated; "" for other kinds.
 */
public class NullUpdateWriter {
    public String write(SqlStatement statement) {
        StringBuilder sb = new StringBuilder();
        if (!(statement instanceof UpdateStatement || statement instanceof UpsertStatement))
            return "";
        // A column is listed once, in column order, as soon as any row gives it NULL.
        for (int i = 0; i < statement.columns.size(); i++) {
            for (Expression[] row : statement.values) {
                if (row[i].getConstant().getType() == ValueType.NULL) {
                    // Every column must be a ColumnReference, or the cast throws.
                    sb.append(sb.length() > 0 ? ", " : "").append(((ColumnReference) statement.columns.get(i)).getName());
                    break;
                }
            }
        }
        return sb.toString();
    }
}
