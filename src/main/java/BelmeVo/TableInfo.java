package BelmeVo;

/**
 * A table of the connection: a topic, or a child table made from an array of a topic's schema.
 */
public class TableInfo {
    private final String name;
    /**
     * Read directly within the package; there is no getter.
     */
    final ColumnLayout layout;

    public TableInfo(String name, ColumnLayout layout) {
        this.name = name;
        this.layout = layout;
    }

    public String getName() {
        return name;
    }
}
