package BelmeVo;

import java.util.Hashtable;

/**
 * A column as cached for a table: its name, JDBC type and other: attributes (resolvedformat,
 * resolvedkeyformat, inkey, aggregate).
 */
public class ColumnMetadata {
    private final String name;
    private final int dataType;
    private final Hashtable<String, String> attributes;

    public ColumnMetadata(int index, String catalog, String schema, String table, String baseTable,
            String name, String baseName, int dataType, int size, int precision, int scale,
            boolean isKey, boolean isAutoIncrement, boolean isReadOnly, boolean isNullable, boolean isLong,
            boolean isHidden, boolean isUnique, String description, String nativeType,
            Hashtable<String, String> attributes) {
        this.name = name;
        this.dataType = dataType;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
