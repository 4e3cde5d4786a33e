/*
 * Works out table columns and formats from connection properties. build consults sources in a
 * fixed order: registry schemas when the scheme is registry-only, then cached CREATE TABLE
 * columns, then an optional RowScan followed by whole-message Message and key columns. buildColumn
 * makes the single key or value column and records whether the value is taken whole, which
 * mapsWholeValue reports afterwards. The static addChildTables lists array child tables whose
 * ArrayLayout paths arrayItems and buildColumn later follow.
 */
package BelmeVo;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out a table's columns by TypeDetectionScheme: from the registry's latest schemas of the
 * topic, or from the columns CREATE TABLE cached, or from scanning messages (RowScan), or the one
 * column of a whole-message format.
 */
public class ColumnBuilder {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The list order is the widening rank: integer, then long, then double, so the larger index
     * wins.
     */
    private static final List<String> NUMERIC = List.of("integer", "long", "double");
    private final ConnectionContext conn;
    /**
     * Set only by buildColumn for a value column; false until the first such call.
     */
    private boolean wholeValue;

    public static class Result {
        public final ArrayList<ColumnSpec> columns = new ArrayList<ColumnSpec>();
        public SerializationFormat format;
        public SerializationFormat keyFormat;
    }

    private ColumnBuilder(ConnectionContext conn) {
        this.conn = conn;
    }

    public static ColumnBuilder create(ConnectionContext conn, CommandContext ctx) {
        return new ColumnBuilder(conn);
    }

    public Result build(TableInfo table) throws CommandException {
        // For a child table the layout is an ArrayLayout, but getRoot still gives the topic, which
        // holds the schemas.
        ColumnLayout layout = ColumnLayout.fromTable(table);
        TopicInfo topic = layout.getRoot();
        String keyColumn = conn.getProperty("MessageKeyColumn");
        TypeDetectionScheme scheme = SerializationHelper.parseTypeDetectionScheme(conn.getProperty("TypeDetectionScheme"));
        Result r = new Result();
        r.format = SerializationHelper.parseFormat(conn.getProperty("SerializationFormat"));
        r.keyFormat = SerializationHelper.parseFormat(conn.getProperty("MessageKeyType"));

        // In registry-only schemes the cache and RowScan are never consulted, so a topic with no
        // schemas ends up with no columns.
        if (SerializationHelper.supportsRegistryOnly(scheme)) {
            boolean aggregate = (scheme == TypeDetectionScheme.SchemaRegistryAggregate);
            if (topic.valueSchema != null) {
                r.format = SerializationFormat.AVRO;
                // Columns follow the subject's latest schema, whatever version individual messages
                // were written with.
                Schema value = SerializationHelper.parseAvro(resolveSchema(topic, false).schema);
                String single = "Message";
                // A child table takes its columns from the array's item schema. Example: path
                // [orders, tags] with string items gives one column named "tags".
                if (layout instanceof ArrayLayout) {
                    String[] path = ((ArrayLayout) layout).path;
                    value = arrayItems(value, path);
                    single = path[path.length - 1];
                }
                addFields(r.columns, value, null, false, aggregate, single);
            }
            // A child table holds array items only; the key stays with the topic's table.
            if (topic.keySchema != null && layout.getDepth() == 0) {
                r.keyFormat = SerializationFormat.AVRO;
                // Key columns are marked inKey. A non-record key becomes one column named by
                // MessageKeyColumn, or MessageKey.
                addFields(r.columns, SerializationHelper.parseAvro(resolveSchema(topic, true).schema), null, true, aggregate,
                        StringUtil.orDefault(keyColumn, "MessageKey"));
            }
            return r;
        }

        ColumnMetadata[] cached = conn.getMetadataCache().getColumns(TableKey.of(conn.getCatalog(), conn.getSchema(), table.getName()).normalized());
        if (cached != null) {
            // CREATE TABLE cached Partition, Offset and Timestamp last; the caller adds its own.
            int count = cached.length - (conn.getBoolean("ExposeQueueMetadataColumns", true) ? 3 : 0);
            for (int i = 0; i < count; i++) {
                ColumnSpec spec = new ColumnSpec(cached[i].getName(), SqlTypes.typeName(cached[i].getDataType()));
                spec.inKey = StringUtil.toBoolean(cached[i].getAttribute("other:inkey"), false);
                r.columns.add(spec);
            }
            return r;
        }
        // The scan may change r.format to JSON or STRING, which the whole-message check below then
        // sees.
        if (scheme == TypeDetectionScheme.RowScan)
            scan(topic, r);
        if (SerializationHelper.isWholeMessage(r.format))
            r.columns.add(new ColumnSpec("Message", SerializationHelper.columnType(r.format)));
        // A key column is added only when MessageKeyColumn is set and the key format is one read
        // whole.
        if (!StringUtil.isEmpty(keyColumn) && SerializationHelper.isWholeMessage(r.keyFormat)) {
            ColumnSpec key = new ColumnSpec(keyColumn, SerializationHelper.columnType(r.keyFormat));
            key.inKey = true;
            r.columns.add(key);
        }
        return r;
    }

    // The column a whole key or value goes to, with its registry schema. With None and no CREATE
    // TABLE columns nothing maps the value's fields, so the whole value is one column.
    public ColumnSpec buildColumn(ColumnLayout layout, boolean forKey) throws CommandException {
        TopicInfo topic = layout.getRoot();
        SerializationFormat format = SerializationHelper.parseFormat(conn.getProperty(forKey ? "MessageKeyType" : "SerializationFormat"));
        // The name comes from MessageKeyColumn or MessageKey for a key, from the last path field
        // for a child table, and is Message otherwise.
        String name = forKey ? StringUtil.orDefault(conn.getProperty("MessageKeyColumn"), "MessageKey")
                : (layout.getPathLength() > 0) ? ((ArrayLayout) layout).path[layout.getPathLength() - 1] : "Message";
        ColumnSpec c = new ColumnSpec(name, SerializationHelper.columnType(format));
        c.binary = (format == SerializationFormat.BINARY);
        if ((forKey ? topic.keySchema : topic.valueSchema) != null)
            c.schema = resolveSchema(topic, forKey);
        // Recomputed on each value call. Note that the cache is looked up under the topic's name
        // here, while build looks it up under the table's name.
        if (!forKey)
            wholeValue = SerializationHelper.parseTypeDetectionScheme(conn.getProperty("TypeDetectionScheme")) == TypeDetectionScheme.None
                    && conn.getMetadataCache().getColumns(TableKey.of(conn.getCatalog(), conn.getSchema(), topic.topicName).normalized()) == null;
        return c;
    }

    // Whether the last value column built takes the whole value.
    public boolean mapsWholeValue() {
        return wholeValue;
    }

    /**
     * RowScan: the fields of the JSON values of up to RowScanDepth messages in the order first seen,
     * objects as dotted names, arrays as KafkaAggregate; numbers widen, mixed types give string.
     * With AUTO the first value decides: JSON when it is an object or array, else STRING.
     */
    private void scan(TopicInfo topic, Result r) throws CommandException {
        // Only UNKNOWN and JSON formats are scanned; any other format keeps its setting and gets
        // no scanned columns.
        if (r.format != SerializationFormat.UNKNOWN && r.format != SerializationFormat.JSON)
            return;
        String charset = StringUtil.orDefault(conn.getProperty("charset"), "utf-8");
        int duration = conn.getInt("ReadDuration", 30);
        // Example: ReadDuration 30 gives a deadline 30 000 ms from now. A ReadDuration of 0 or
        // less falls back to Timeout, in seconds.
        long deadline = System.currentTimeMillis() + 1000L * ((duration > 0) ? duration : conn.getInt("Timeout", -1));
        int left = conn.getInt("RowScanDepth", 100);
        LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();
        // The finally block below closes the consumer on every exit, including the early return
        // when STRING is chosen.
        MessageConsumer consumer = MessageConsumer.open(conn, "rowscan:" + topic.topicName);
        try {
            consumer.subscribe(topic.topicName);
            consumer.seek();
            // Only the first poll waits until the deadline; later ones wait 100 ms. The loop
            // therefore ends on the first empty batch or once the RowScanDepth budget is spent.
            for (ArrayList<KafkaMessage> batch = consumer.poll(deadline, 100, 1); left > 0 && !batch.isEmpty();
                    batch = consumer.poll(System.currentTimeMillis() + 100, 100, 1)) {
                for (KafkaMessage m : batch) {
                    // Messages with no value are skipped without using up the budget. Once the
                    // budget reaches 0, the rest of the batch is skipped.
                    if (m.value == null || left-- <= 0)
                        continue;
                    Object value = null;
                    try {
                        value = JSON.readValue(new String(m.value, charset), Object.class);
                    } catch (IOException notJson) {
                    }
                    // A value that is not JSON, or not an object or array, settles an undecided
                    // format as STRING and stops the scan; types is still empty then, since any
                    // earlier container would have set JSON. After JSON has been chosen, such
                    // values are just skipped.
                    if (!(value instanceof Map || value instanceof List)) {
                        if (r.format == SerializationFormat.UNKNOWN) {
                            r.format = SerializationFormat.STRING;
                            return;
                        }
                        continue;
                    }
                    r.format = SerializationFormat.JSON;
                    // Without bulk messages a top-level array gives no fields, because scanFields
                    // ignores anything that is not a map.
                    if (value instanceof List && KafkaSettings.useBulkMessages(conn)) {
                        for (Object item : (List<?>) value)
                            scanFields(types, item, null);
                    } else {
                        scanFields(types, value, null);
                    }
                }
            }
        } finally {
            consumer.close();
        }
        for (Map.Entry<String, String> t : types.entrySet()) {
            // A field only ever seen as null keeps a null type here and becomes string. Columns
            // come out in the order fields were first seen.
            ColumnSpec c = new ColumnSpec(t.getKey(), StringUtil.orDefault(t.getValue(), "string"));
            if (c.type.equals("KafkaAggregate"))
                c.aggregate = "/json/" + t.getKey().replace('.', '/');
            r.columns.add(c);
        }
    }

    /**
     * Nested objects recurse with a dotted prefix, so the object itself gets no column. A null
     * value keeps the type seen so far but still reserves the field's position. Conflicts resolve
     * as integer then double → double, and integer then string or boolean then integer → string;
     * string stays string afterwards.
     */
    private static void scanFields(LinkedHashMap<String, String> types, Object record, String prefix) {
        if (!(record instanceof Map))
            return;
        for (Map.Entry<?, ?> field : ((Map<?, ?>) record).entrySet()) {
            String name = (prefix == null) ? field.getKey().toString() : prefix + "." + field.getKey();
            Object v = field.getValue();
            if (v instanceof Map) {
                scanFields(types, v, name);
                continue;
            }
            String type = (v instanceof List) ? "KafkaAggregate" : (v instanceof Boolean) ? "boolean" : (v instanceof Integer) ? "integer"
                    : (v instanceof Long || v instanceof BigInteger) ? "long" : (v instanceof Number) ? "double" : "string";
            String seen = types.get(name);
            if (v == null || seen == null || seen.equals(type))
                types.put(name, (v == null) ? seen : type);
            else if (NUMERIC.contains(seen) && NUMERIC.contains(type))
                types.put(name, NUMERIC.get(Math.max(NUMERIC.indexOf(seen), NUMERIC.indexOf(type))));
            else
                types.put(name, "string");
        }
    }

    // The latest registered schema of the topic's key or value.
    public SchemaReference resolveSchema(TopicInfo topic, boolean forKey) throws CommandException {
        // Follows the schema reference's subject, so the caller must make sure that key or value
        // schema exists.
        return conn.getRegistry().getLatest((forKey ? topic.keySchema : topic.valueSchema).subject);
    }

    /**
     * Adds a child table for each array in the record, named after the parent table and the field
     * names down to the array (orders_items), and those of arrays inside its items.
     */
    static void addChildTables(ArrayList<TableInfo> tables, TopicInfo topic, String parentName, String prefix, Schema record,
            ArrayList<String> path, int depth) {
        // path is one shared list: each field is pushed before recursing and popped afterwards so
        // siblings never inherit it. Example: orders with items, an array of records holding a
        // tags array, gives orders_items (path [items], depth 1) and orders_items_tags (path
        // [items, tags], depth 2, parent orders_items). A nested record keeps the parent but
        // extends the prefix, so addr.phones gives orders_addr_phones with parent orders.
        record = nonNull(record);
        if (record.getType() != Schema.Type.RECORD)
            return;
        for (Schema.Field field : record.getFields()) {
            Schema type = nonNull(field.schema());
            String name = prefix + "_" + field.name();
            path.add(field.name());
            if (type.getType() == Schema.Type.ARRAY) {
                tables.add(new TableInfo(name, new ArrayLayout(topic, parentName, path.toArray(new String[0]), depth + 1)));
                addChildTables(tables, topic, name, name, type.getElementType(), path, depth + 1);
            } else if (type.getType() == Schema.Type.RECORD) {
                addChildTables(tables, topic, parentName, name, type, path, depth);
            }
            path.remove(path.size() - 1);
        }
    }

    // The items of the array that path leads to from the value record.
    private static Schema arrayItems(Schema schema, String[] path) {
        // At each step a nullable is unwrapped and, when the current schema is an array, its items
        // are entered before looking up the field. For [items, tags]: the value record leads to
        // items, an array; its record items lead to tags, whose element type is returned.
        for (String step : path) {
            schema = nonNull(schema);
            if (schema.getType() == Schema.Type.ARRAY)
                schema = nonNull(schema.getElementType());
            schema = schema.getField(step).schema();
        }
        return nonNull(schema).getElementType();
    }

    // A record gives a column per field, nested records flattened to dotted names unless kept whole
    // as aggregates; any other schema gives the one column named single.
    private void addFields(ArrayList<ColumnSpec> columns, Schema schema, String prefix, boolean inKey, boolean aggregate, String single) {
        schema = nonNull(schema);
        if (schema.getType() != Schema.Type.RECORD) {
            columns.add(column(single, schema, inKey, "/json", null));
            return;
        }
        // With child tables, arrays get no column in the parent, since their own ArrayLayout
        // tables hold them.
        boolean childTables = conn.getBoolean("RegistryArraysAsChildTables", false);
        for (Schema.Field field : schema.getFields()) {
            String name = (prefix == null) ? field.name() : prefix + "." + field.name();
            Schema type = nonNull(field.schema());
            if (type.getType() == Schema.Type.ARRAY && childTables)
                continue;
            // In aggregate mode a nested record becomes one KafkaAggregate column with a JSON path
            // such as /json/addr; otherwise it is flattened into dotted names.
            if (type.getType() == Schema.Type.RECORD && !aggregate)
                addFields(columns, type, name, inKey, false, name);
            else
                columns.add(column(name, type, inKey, "/json/" + name.replace('.', '/'), field.doc()));
        }
    }

    private static ColumnSpec column(String name, Schema type, boolean inKey, String jsonPath, String doc) {
        ColumnSpec c = new ColumnSpec(name, typeOf(type));
        // The logical type's name wins when there is one, e.g. timestamp-millis rather than long.
        c.nativeType = (type.getLogicalType() == null) ? type.getType().getName() : type.getLogicalType().getName();
        c.description = doc;
        c.inKey = inKey;
        if (c.type.equals("KafkaAggregate"))
            c.aggregate = jsonPath;
        if (type.getLogicalType() instanceof LogicalTypes.Decimal) {
            c.precision = ((LogicalTypes.Decimal) type.getLogicalType()).getPrecision();
            c.scale = ((LogicalTypes.Decimal) type.getLogicalType()).getScale();
        }
        return c;
    }

    private static String typeOf(Schema type) {
        String logical = (type.getLogicalType() == null) ? "" : type.getLogicalType().getName();
        switch (type.getType()) {
        case RECORD:
        case ARRAY:
        case MAP:
            return "KafkaAggregate";
        case BOOLEAN:
            return "boolean";
        case INT:
            // int with date gives date and int with time-millis gives time; long with
            // timestamp-millis or timestamp-micros gives datetime and long with time-micros gives
            // time.
            return logical.equals("date") ? "date" : logical.startsWith("time") ? "time" : "integer";
        case LONG:
            return logical.startsWith("timestamp") ? "datetime" : logical.startsWith("time") ? "time" : "long";
        case FLOAT:
            return "float";
        case DOUBLE:
            return "double";
        case BYTES:
        case FIXED:
            // Bytes or fixed give decimal only with the decimal logical type; otherwise binary.
            return logical.equals("decimal") ? "decimal" : "binary";
        default:
            // Strings, enums, null and any union left by nonNull all map to string.
            return "string";
        }
    }

    // A union of null and one type is that type.
    private static Schema nonNull(Schema schema) {
        // Only a two-branch union with a null branch, in either order, is unwrapped. A union like
        // ["null","int","string"] is returned unchanged.
        if (schema.getType() != Schema.Type.UNION || schema.getTypes().size() != 2)
            return schema;
        List<Schema> types = schema.getTypes();
        if (types.get(0).getType() == Schema.Type.NULL)
            return types.get(1);
        return (types.get(1).getType() == Schema.Type.NULL) ? types.get(0) : schema;
    }
}
