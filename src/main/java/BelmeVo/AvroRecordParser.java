/*
 * Decodes Avro message bodies into plain Java maps, lists and values, and passes each to addValue
 * from the parent parser. initialize must run before read: it fixes the mode and, in plain mode,
 * builds one reader from the column's schema. In Confluent mode, readers are built on demand from
 * the registry for each schema id and cached for the life of the parser.
 */
package BelmeVo;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Avro binary: with UseConfluentAvroFormat=true the Confluent wire format (a zero byte, the schema
 * id in four bytes, the body) read with the registry's schema of that id; else a plain body read
 * with the topic's latest registered schema.
 */
public class AvroRecordParser extends LayoutRecordParser {
    private static final GenericData MODEL = new GenericData();
    /**
     * Keyed by schema id, so each id is fetched from the registry and parsed at most once.
     */
    private final HashMap<Integer, GenericDatumReader<Object>> readers = new HashMap<Integer, GenericDatumReader<Object>>();
    private GenericDatumReader<Object> plainReader;
    private boolean confluent;

    static {
        // With this conversion, decimal logical types come back as BigDecimal values instead of
        // raw bytes or fixed values, and toJava passes them through unchanged.
        MODEL.addLogicalTypeConversion(new Conversions.DecimalConversion());
    }

    public AvroRecordParser(CommandContext context, ColumnSpec column, String charset) {
        super(context, column, SerializationFormat.AVRO, charset);
    }

    @Override
    public void initialize() throws CommandException {
        confluent = connection().getBoolean("UseConfluentAvroFormat", false);
        // Confluent mode needs no schema up front, because every message names its own schema id.
        if (confluent)
            return;
        if (column.schema == null)
            throw ExceptionFactory.create(MessageFormatter.message("Reading Avro needs the topic's schema in the registry, or UseConfluentAvroFormat=true").build());
        plainReader = reader(column.schema.schema);
    }

    protected void read(byte[] data) throws Exception {
        GenericDatumReader<Object> reader = plainReader;
        int start = 0;
        if (confluent) {
            ByteBuffer header = ByteBuffer.wrap(data);
            // Example: 00 00 00 00 07 followed by the body reads schema 7 and decodes from offset
            // 5. Fewer than five bytes, or a nonzero first byte, is rejected.
            if (data.length < 5 || header.get() != 0)
                throw new IllegalArgumentException("not in the Confluent wire format");
            int id = header.getInt();
            reader = readers.get(id);
            if (reader == null) {
                reader = reader(connection().getRegistry().getSchema(id));
                readers.put(id, reader);
            }
            start = 5;
        }
        BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, start, data.length - start, null);
        // At least one value is always read. With bulk messages, concatenated values are read
        // until the input runs out; without them, any trailing bytes are ignored.
        do {
            addValue(toJava(reader.read(null, decoder)));
        } while (bulkMessages && !decoder.isEnd());
    }

    private static GenericDatumReader<Object> reader(String schema) {
        Schema s = SerializationHelper.parseAvro(schema);
        // The writer and reader schemas are the same, so no schema resolution takes place.
        return new GenericDatumReader<Object>(s, s, MODEL);
    }

    // Records as maps in field order, arrays as lists, text as strings and bytes as byte arrays.
    private static Object toJava(Object value) {
        if (value instanceof GenericRecord) {
            GenericRecord record = (GenericRecord) value;
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            for (Schema.Field f : record.getSchema().getFields())
                map.put(f.name(), toJava(record.get(f.pos())));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value)
                list.add(toJava(item));
            return list;
        }
        if (value instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map.put(e.getKey().toString(), toJava(e.getValue()));
            return map;
        }
        if (value instanceof CharSequence || value instanceof GenericData.EnumSymbol)
            return value.toString();
        if (value instanceof ByteBuffer) {
            // duplicate() keeps the buffer's own position unchanged while its remaining bytes are
            // copied out.
            ByteBuffer b = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[b.remaining()];
            b.get(bytes);
            return bytes;
        }
        return (value instanceof GenericFixed) ? ((GenericFixed) value).bytes() : value;
    }
}
