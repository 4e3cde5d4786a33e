/*
 * Holds two synchronized maps for a connection: table listings per schema and column lists per
 * table, each read, stored and dropped by its own key.
 */
package BelmeVo;

import java.util.Hashtable;

/**
 * The table listings and table columns read for a connection, kept until a change drops them.
 */
public class MetadataCache {
    private final Hashtable<SchemaKey, TableInfo[]> tables = new Hashtable<SchemaKey, TableInfo[]>();
    private final Hashtable<TableKey, ColumnMetadata[]> columns = new Hashtable<TableKey, ColumnMetadata[]>();

    /**
     * Null when no listing is stored for the key, either never stored or dropped.
     */
    public TableInfo[] getTables(SchemaKey key) {
        return tables.get(key);
    }

    /**
     * Hashtable rejects a null key or list with NullPointerException.
     */
    public void putTables(SchemaKey key, TableInfo[] list) {
        tables.put(key, list);
    }

    /**
     * Dropping a schema leaves its tables' column lists in place; removeTable drops those
     * separately.
     */
    public void removeSchema(SchemaKey key) {
        tables.remove(key);
    }

    public ColumnMetadata[] getColumns(TableKey key) {
        return columns.get(key);
    }

    public void putColumns(TableKey key, ColumnMetadata[] list) {
        columns.put(key, list);
    }

    public void removeTable(TableKey key) {
        columns.remove(key);
    }
}
