package BelmeVo;

/**
 * The kind of schema registered: Avro, the registry's default, so its requests name no type.
 */
public enum SchemaType {
    AVRO
}
