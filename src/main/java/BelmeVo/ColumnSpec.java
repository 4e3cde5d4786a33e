package BelmeVo;

/**
 * One column of a table as DESCRIBE reports it.
 */
public class ColumnSpec {
    public final String name;
    public final String type;
    public String nativeType;
    public String description;
    public int precision;
    public int scale;
    public boolean isKey;
    public boolean inKey;
    public boolean standard;
    public String references;
    // The JSON path of a KafkaAggregate column in the message, such as /json/address.
    public String aggregate;
    // A whole key or value column: binary bytes, and the registry schema of its topic's key or value.
    public boolean binary;
    public SchemaReference schema;

    public ColumnSpec(String name, String type) {
        this.name = name;
        this.type = type;
        // The native type starts as the declared type until it is set otherwise.
        this.nativeType = type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this so the marks chain, e.g. new ColumnSpec(n, t).markKey().referTo(p).
     */
    public ColumnSpec markStandard() {
        standard = true;
        return this;
    }

    public ColumnSpec markKey() {
        isKey = true;
        return this;
    }

    // References the column of the same name in the parent table.
    public ColumnSpec referTo(String table) {
        return referToColumn(table, name);
    }

    public ColumnSpec referToColumn(String table, String column) {
        // Stored as "table.column", e.g. "orders.id"; a later call replaces it.
        references = table + "." + column;
        return this;
    }
}
