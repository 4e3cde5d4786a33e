package BelmeVo;

/**
 * How a message key or value is encoded; UNKNOWN stands for AUTO, a format not yet resolved.
 */
public enum SerializationFormat {
    UNKNOWN, JSON, AVRO, STRING, BINARY
}
