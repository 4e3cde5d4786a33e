package BelmeVo;

/**
 * A column, optionally qualified by a table or alias; the name "*" stands for all columns.
 */
public class ColumnReference extends Expression {
    private final String table;
    private final String name;

    public ColumnReference(String table, String name) {
        this.table = table;
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    /**
     * May be "*", which callers expand to all columns rather than look up as a name.
     */
    public String getName() {
        return name;
    }
}
