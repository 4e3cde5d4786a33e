package BelmeVo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the bytes of a message key or value from the fields of each row. Dotted names nest
 * objects (Address.City); indexed fields fill the items of an array (Items.Sku at index 0). Each
 * row ends one record; with UseBulkMessages the records of all rows are sent as one message.
 */
public abstract class MessageWriter {
    static final ObjectMapper JSON = new ObjectMapper();
    protected final Charset charset;
    protected final boolean bulk;
    /**
     * The record being filled; endRecord encodes it and starts an empty one.
     */
    private ObjectNode record = JSON.createObjectNode();
    /**
     * Encoded records waiting for toBytes.
     */
    private final ArrayList<byte[]> records = new ArrayList<byte[]>();

    protected MessageWriter(String charset, boolean bulk) {
        // An unknown charset name fails here, at construction.
        this.charset = Charset.forName(charset);
        this.bulk = bulk;
    }

    public static MessageWriter create(CommandContext context, SerializationFormat format, String charset, boolean bulk) {
        switch (format) {
        case AVRO:
            return new AvroMessageWriter(charset, bulk);
        case JSON:
            return new Json(charset, bulk);
        default:
            // Every other format is text; BINARY reads that text as Base64.
            return new Text(charset, bulk, format == SerializationFormat.BINARY);
        }
    }

    // type is the JSON type of the text value: string, number or boolean.
    public void writeField(String name, String value, String type) {
        put(record, name, value, type);
    }

    // name is array.field: the field of the array's item at index.
    public void writeIndexedField(String name, String value, String type, int index) {
        // The name must contain a dot; with none, substring(0, -1) throws.
        int dot = name.indexOf('.');
        JsonNode found = record.get(name.substring(0, dot));
        // An existing field of that name that is not an array is replaced by a new array.
        ArrayNode array = found instanceof ArrayNode ? (ArrayNode) found : record.putArray(name.substring(0, dot));
        // Fills the gap with empty objects, e.g. index 2 on an empty array adds three.
        while (array.size() <= index)
            array.addObject();
        // The part after the first dot may be dotted again and nests inside the item.
        put((ObjectNode) array.get(index), name.substring(dot + 1), value, type);
    }

    public void endRecord() throws CommandException {
        records.add(encode(record));
        record = JSON.createObjectNode();
    }

    // The row's record, or all records since the last call when they are gathered.
    public byte[] toBytes() throws CommandException {
        // endRecord must come first, or get(-1) throws; per row only the last record is sent and
        // any earlier ones are dropped.
        byte[] bytes = sendsPerRow() ? records.get(records.size() - 1) : combine(records);
        records.clear();
        return bytes;
    }

    public boolean sendsPerRow() {
        return !bulk;
    }

    // The setting that gathers records, for messages.
    public String getModeName() {
        return "UseBulkMessages";
    }

    protected abstract byte[] encode(ObjectNode fields) throws CommandException;

    protected byte[] combine(List<byte[]> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : list)
            out.writeBytes(b);
        return out.toByteArray();
    }

    // The records as text, separated.
    protected String join(List<byte[]> list, String separator) {
        ArrayList<String> items = new ArrayList<String>();
        for (byte[] b : list)
            items.add(new String(b, charset));
        return String.join(separator, items);
    }

    private static void put(ObjectNode at, String name, String value, String type) {
        // The -1 limit keeps trailing empty parts instead of dropping them.
        String[] path = name.split("\\.", -1);
        for (int i = 0; i < path.length - 1; i++) {
            JsonNode child = at.get(path[i]);
            // A non-object value on the path is overwritten by a new object.
            at = child instanceof ObjectNode ? (ObjectNode) child : at.putObject(path[i]);
        }
        at.set(path[path.length - 1], node(value, type));
    }

    private static JsonNode node(String value, String type) {
        // Null becomes JSON null whatever the type.
        if (value == null)
            return NullNode.getInstance();
        // Text StringUtil.toBoolean cannot read falls back to false.
        if ("boolean".equals(type))
            return BooleanNode.valueOf(StringUtil.toBoolean(value, false));
        try {
            // Trimmed first, so " 12.5 " is a number; other types, and failed numbers, are text.
            if ("number".equals(type))
                return DecimalNode.valueOf(new BigDecimal(value.trim()));
        } catch (NumberFormatException ex) {
            // NaN and Infinity stay text.
        }
        return TextNode.valueOf(value);
    }

    // A JSON object per record; gathered records make an array.
    static class Json extends MessageWriter {
        Json(String charset, boolean bulk) {
            super(charset, bulk);
        }

        protected byte[] encode(ObjectNode fields) {
            return fields.toString().getBytes(charset);
        }

        protected byte[] combine(List<byte[]> list) {
            // e.g. {"a":1} and {"a":2} give [{"a":1},{"a":2}].
            return ("[" + join(list, ",") + "]").getBytes(charset);
        }
    }

    // STRING: the text of the record's values in the charset, gathered records one a line.
    // BINARY: the values taken as Base64.
    static class Text extends MessageWriter {
        private final boolean binary;

        Text(String charset, boolean bulk, boolean binary) {
            super(charset, bulk);
            this.binary = binary;
        }

        protected byte[] encode(ObjectNode fields) throws CommandException {
            StringBuilder text = new StringBuilder();
            // Values are joined in field order with no separator; null adds nothing and nested
            // values add their JSON.
            for (Map.Entry<String, JsonNode> field : fields.properties())
                text.append(field.getValue().isValueNode() ? field.getValue().asText("") : field.getValue().toString());
            try {
                // Text that is not valid Base64 throws IllegalArgumentException, passed on
                // wrapped.
                return binary ? java.util.Base64.getDecoder().decode(text.toString()) : text.toString().getBytes(charset);
            } catch (IllegalArgumentException ex) {
                throw ExceptionFactory.wrap(ex);
            }
        }

        protected byte[] combine(List<byte[]> list) {
            // Binary records are joined byte for byte, with no separator.
            return binary ? super.combine(list) : join(list, "\n").getBytes(charset);
        }
    }
}
