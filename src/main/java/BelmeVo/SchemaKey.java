package BelmeVo;

/**
 * The key of a cached table listing; table is null for the listing of the whole schema.
 */
public record SchemaKey(String catalog, String schema, String table) {
}
