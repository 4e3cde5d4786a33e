package BelmeVo;

/**
 * A name as written, possibly qualified with dots.
 */
public class TableName {
    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    public static TableName parse(String text) {
        // Keeps the text after the last dot, so "db.s.t" gives "t"; text with no dot is kept
        // whole.
        return new TableName(text.substring(text.lastIndexOf('.') + 1));
    }

    // The last part.
    public String getName() {
        return name;
    }
}
