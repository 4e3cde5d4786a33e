package BelmeVo;

/**
 * A registry subject, and once read from the registry, its schema with the schema's id and version.
 */
public class SchemaReference {
    public final String subject;
    public final int id;
    public final int version;
    public final String schema;
    public final SchemaType type;

    public SchemaReference(String subject) {
        this(subject, 0, 0, null, SchemaType.AVRO);
    }

    public SchemaReference(String subject, int id, int version, String schema, SchemaType type) {
        this.subject = subject;
        this.id = id;
        this.version = version;
        this.schema = schema;
        this.type = type;
    }
}
