package BelmeVo;

/**
 * A CREATE TABLE column; dataType is as written, with any size, e.g. VARCHAR(50).
 */
public class ColumnDef {
    public String name;
    public String dataType;
    /**
     * True when the column may hold NULL; the constructor stores all three values as given and
     * checks nothing.
     */
    public boolean nullable;

    public ColumnDef(String name, String dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
        this.nullable = nullable;
    }
}
