package BelmeVo;

/**
 * The JSON type a JsonSchemaBuilder value is written as.
 */
public enum JsonValueType {
    /**
     * The one type defined.
     */
    STRING
}
