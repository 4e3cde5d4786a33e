package BelmeVo;

/**
 * A registry subject, and once read from the registry, its schema with the schema's id.
 */
public class SchemaReference {
    public final String subject;
    public final int id;
    public final String schema;

    public SchemaReference(String subject) {
        this(subject, 0, null);
    }

    public SchemaReference(String subject, int id, String schema) {
        this.subject = subject;
        this.id = id;
        this.schema = schema;
    }
}
