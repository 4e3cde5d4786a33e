package BelmeVo;

/**
 * Where a table's columns come from: the DDL (None), scanned messages (RowScan), or the schema
 * registry, with nested values flattened (SchemaRegistry) or kept whole (SchemaRegistryAggregate).
 */
public enum TypeDetectionScheme {
    /**
     * Connection settings name these as written, e.g. TypeDetectionScheme=None.
     */
    None, RowScan, SchemaRegistry, SchemaRegistryAggregate
}
