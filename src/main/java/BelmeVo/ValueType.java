package BelmeVo;

/**
 * The type of a SQL literal or bound parameter value.
 */
public enum ValueType {
    /**
     * Adding a constant anywhere but the end shifts the ordinals of those after it.
     */
    UNKNOWN, NULL, STRING, DATETIME, BINARY, BOOLEAN, NUMBER
}
