package BelmeVo;

/**
 * The category a JobLogger line is filed under.
 */
public enum LogCategory {
    /**
     * A JobLogger line is filed under exactly one of these three.
     */
    QUERY_INFO, SCHEMA_REGISTRY, MESSAGE_DATA
}
