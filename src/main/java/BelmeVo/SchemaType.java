package BelmeVo;

/**
 * The kinds of schema a schema registry holds; AVRO when the registry names none.
 */
public enum SchemaType {
    AVRO, JSON, PROTOBUF
}
