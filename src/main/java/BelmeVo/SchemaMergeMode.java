package BelmeVo;

/**
 * Whether the registry's schema versions of a topic are merged into one table (SchemaMergeMode).
 */
public enum SchemaMergeMode {
    None, Simple
}
