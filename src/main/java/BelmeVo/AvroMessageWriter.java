/*
 * Turns one JSON object of fields into Avro binary bytes. setSchema must be called before encode:
 * it keeps the registry reference for its id and parses the schema text. encode optionally writes
 * the Confluent header, then convert walks the schema and the JSON together, using find to match
 * field names. Failures from conversion or encoding reach the caller as CommandException.
 */
package BelmeVo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Writes each record as Avro binary with the topic's registry schema; field names match
 * case-insensitively. In the Confluent wire format a record is a 0 byte, the schema id as 4
 * big-endian bytes and the body, and is always sent on its own.
 */
public class AvroMessageWriter extends MessageWriter {
    /**
     * ref supplies the schema id for the header; schema is its parsed form, null until setSchema
     * runs.
     */
    private SchemaReference ref;
    private Schema schema;
    private boolean confluent;

    AvroMessageWriter(String charset, boolean bulk) {
        super(charset, bulk);
    }

    public void setConfluentFormat(boolean confluent) {
        this.confluent = confluent;
    }

    public void setSchema(SchemaReference ref) {
        this.ref = ref;
        this.schema = SerializationHelper.parseAvro(ref.schema);
    }

    public boolean sendsPerRow() {
        return confluent || super.sendsPerRow();
    }

    protected byte[] encode(ObjectNode fields) throws CommandException {
        if (schema == null)
            throw ExceptionFactory.create(MessageFormatter.message("No Avro schema is registered to write this message with").build());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteBuffer is big-endian by default, so schema id 42 gives the header bytes 00 00 00 00
        // 2A ahead of the body.
        if (confluent)
            out.writeBytes(ByteBuffer.allocate(5).put((byte) 0).putInt(ref.id).array());
        try {
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            new GenericDatumWriter<Object>(schema).write(convert(schema, fields), encoder);
            // The binary encoder buffers its output, so without this flush toByteArray could
            // return a truncated body.
            encoder.flush();
        } catch (IOException | RuntimeException ex) {
            // NumberFormatException and IllegalArgumentException thrown by convert are runtime
            // exceptions, so they are wrapped here along with encoder I/O errors.
            throw ExceptionFactory.wrap(ex);
        }
        return out.toByteArray();
    }

    // The Avro value of a JSON node for type; a union takes its first branch that fits.
    private Object convert(Schema type, JsonNode n) {
        // A missing field or a JSON null is accepted only where the type is a union or null;
        // anything else fails, and the RECORD case puts the field name in front of the message.
        if (n == null || n.isNull()) {
            if (type.getType() == Schema.Type.UNION || type.getType() == Schema.Type.NULL)
                return null;
            throw new IllegalArgumentException("A value is required for Avro type " + type.getType().getName());
        }
        String text = n.asText();
        switch (type.getType()) {
        case UNION:
            RuntimeException last = null;
            // Branches are tried in schema order and the first that converts wins. For
            // ["null","int","string"] and "abc", int fails with NumberFormatException and string
            // returns "abc"; if every branch fails, the last failure is rethrown.
            for (Schema branch : type.getTypes()) {
                try {
                    if (branch.getType() != Schema.Type.NULL)
                        return convert(branch, n);
                } catch (RuntimeException ex) {
                    last = ex;
                }
            }
            throw last;
        case RECORD:
            GenericData.Record record = new GenericData.Record(type);
            for (Schema.Field f : type.getFields()) {
                JsonNode v = find(n, f.name());
                try {
                    // A field absent from the JSON takes its schema default when it has one;
                    // otherwise convert gets null, which fails unless the field's type is
                    // nullable. Nested failures chain, as in "Field a: Field b: ...".
                    record.put(f.pos(), v == null && f.hasDefaultValue() ? GenericData.get().getDefaultValue(f) : convert(f.schema(), v));
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException("Field " + f.name() + ": " + StringUtil.messageOf(ex), ex);
                }
            }
            return record;
        case ARRAY:
            ArrayList<Object> items = new ArrayList<Object>();
            for (JsonNode item : n)
                items.add(convert(type.getElementType(), item));
            return items;
        case INT:
            // Numbers are parsed from the node's trimmed text, so " 12 " and the number 12 both
            // work for INT, while 12.5 fails.
            return Integer.valueOf(text.trim());
        case LONG:
            return Long.valueOf(text.trim());
        case FLOAT:
            return Float.valueOf(text.trim());
        case DOUBLE:
            return Double.valueOf(text.trim());
        case BOOLEAN:
            return StringUtil.parseBoolean(text, false);
        case ENUM:
            return new GenericData.EnumSymbol(type, text);
        case BYTES:
            // The text is encoded with the writer's charset as raw bytes; it is not
            // Base64-decoded.
            return ByteBuffer.wrap(text.getBytes(charset));
        default:
            // Strings and the remaining types take the node's text; a container is rejected rather
            // than written as an empty string.
            if (n.isContainerNode())
                throw new IllegalArgumentException("Avro type " + type.getType().getName() + " takes no object or array");
            return text;
        }
    }

    /**
     * An exact match wins first; otherwise the first name in the object's order that is equal
     * ignoring case is used. Null means the field is absent.
     */
    private static JsonNode find(JsonNode n, String name) {
        if (n.has(name))
            return n.get(name);
        for (Iterator<String> names = n.fieldNames(); names.hasNext();) {
            String other = names.next();
            if (other.equalsIgnoreCase(name))
                return n.get(other);
        }
        return null;
    }
}
