package BelmeVo;

import org.apache.avro.Schema;

import java.util.HashMap;

/**
 * Format and detection-scheme names, and Avro schema parsing. Between begin and end a thread
 * parses each schema text once.
 */
public class SerializationHelper {
    private static final ThreadLocal<HashMap<String, Schema>> parsed = new ThreadLocal<HashMap<String, Schema>>();

    public static void begin(CommandContext ctx) {
        parsed.set(new HashMap<String, Schema>());
    }

    public static void end() {
        parsed.remove();
    }

    // Topic names may hold characters Avro names may not, so names are not validated.
    public static Schema parseAvro(String text) {
        HashMap<String, Schema> cache = parsed.get();
        Schema schema = (cache == null) ? null : cache.get(text);
        if (schema == null) {
            schema = new Schema.Parser().setValidate(false).parse(text);
            if (cache != null)
                cache.put(text, schema);
        }
        return schema;
    }

    // AUTO, null and unknown names give UNKNOWN.
    public static SerializationFormat parseFormat(String name) {
        for (SerializationFormat format : SerializationFormat.values())
            if (format != SerializationFormat.UNKNOWN && format.name().equalsIgnoreCase(StringUtil.normalize(name)))
                return format;
        return SerializationFormat.UNKNOWN;
    }

    public static String formatName(SerializationFormat format) {
        return (format == SerializationFormat.UNKNOWN) ? "AUTO" : format.name();
    }

    // Text and binary messages are one value each, read as a single column.
    public static boolean isWholeMessage(SerializationFormat format) {
        return format == SerializationFormat.STRING || format == SerializationFormat.BINARY;
    }

    public static String columnType(SerializationFormat format) {
        return (format == SerializationFormat.BINARY) ? "binary" : "string";
    }

    // Unset or unknown names give RowScan.
    public static TypeDetectionScheme parseTypeDetectionScheme(String name) {
        for (TypeDetectionScheme scheme : TypeDetectionScheme.values())
            if (scheme.name().equalsIgnoreCase(StringUtil.normalize(name)))
                return scheme;
        return TypeDetectionScheme.RowScan;
    }

    // The schemes that take their columns from the registry.
    public static boolean supportsRegistryOnly(TypeDetectionScheme scheme) {
        return scheme == TypeDetectionScheme.SchemaRegistry || scheme == TypeDetectionScheme.SchemaRegistryAggregate;
    }
}
