/*
 * Tests reading topics through KafkaShell against a local broker and registry. Each reading test
 * creates a new three-partition topic, writes messages directly with a producer in a fixed order,
 * then runs DESCRIBE or SELECT and compares one field across the returned rows.
 * partitionFilterRules needs no broker: it parses WHERE clauses and checks which partition set
 * partitionFilter derives.
 */
package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

// Needs the local services (scripts/services.sh start): the broker on 9092 and the registry stand-in on 8081.
class KafkaRecordReaderTest {
    /**
     * Every connection string starts with these settings; PageSize=2 makes any read of more than
     * two messages span several pages.
     */
    private static final String CONN = "BootstrapServers=127.0.0.1:9092;ReadDuration=3;PageSize=2;";

    /**
     * No parameters are bound, and the shell's printed output goes to a discarded buffer.
     */
    private static List<LinkedHashMap<String, String>> rows(String conn, String sql) {
        return KafkaShell.run(CONN + conn, new HashMap<String, Object>(), sql, new PrintStream(new ByteArrayOutputStream()));
    }

    /**
     * Returns one field per row, in row order; a row without that field contributes null.
     */
    private static List<String> select(String conn, String sql, String field) {
        return rows(conn, sql).stream().map(r -> r.get(field)).toList();
    }

    // A new topic of three partitions holding each value in the partition given before it.
    private static String topic(Object... partitionValue) throws Exception {
        // The nanoTime suffix keeps each test's topic apart from those of earlier runs.
        String t = "sel_" + System.nanoTime();
        Properties p = new Properties();
        p.put("bootstrap.servers", "127.0.0.1:9092");
        try (AdminClient admin = AdminClient.create(p)) {
            admin.createTopics(List.of(new NewTopic(t, 3, (short) 1))).all().get();
        }
        p.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        p.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<String, byte[]>(p)) {
            // Arguments come in pairs of partition and value. The key is "k" plus the pair index,
            // so the third pair gets key k2.
            for (int i = 0; i < partitionValue.length; i += 2) {
                Object v = partitionValue[i + 1];
                // get() waits for each send, so messages land in order and are on the broker
                // before any read.
                producer.send(new ProducerRecord<String, byte[]>(t, (Integer) partitionValue[i], "k" + i / 2,
                        (v instanceof String) ? ((String) v).getBytes() : (byte[]) v)).get();
            }
        }
        return t;
    }

    @Test
    void jsonMessagesAsRowsOverPages() throws Exception {
        String t = topic(0, "{\"id\":1,\"a\":{\"b\":\"x\"}}", 0, "{\"id\":2,\"tags\":[1]}", 0, "{\"id\":3000000000,\"n\":1}",
                0, "{\"id\":4,\"n\":1.5}", 0, "{\"id\":5,\"n\":\"z\"}");
        // These settings read message keys as text into a column named k.
        String key = "MessageKeyType=STRING;MessageKeyColumn=k;";
        // Columns appear in first-seen order, with the nested object flattened to a.b, followed by
        // k and then the Partition, Offset and Timestamp columns.
        assertEquals(List.of("id", "a.b", "tags", "n", "k", "Partition", "Offset", "Timestamp"), select(key, "DESCRIBE " + t, "ColumnName"));
        // id is long because 3000000000 exceeds the int range.
        assertEquals(List.of("long", "string", "string", "string"), select(key, "DESCRIBE " + t, "DataTypeName").subList(0, 4));
        // With RowScanDepth=4 the fifth message, whose n is "z", is not scanned, so n is typed
        // double from 1 and 1.5.
        assertEquals(List.of("long", "string", "string", "double"), select("RowScanDepth=4", "DESCRIBE " + t, "DataTypeName").subList(0, 4));
        // Scanning only two messages never meets n, so Partition follows tags.
        assertEquals(List.of("id", "a.b", "tags", "Partition"), select("RowScanDepth=2", "DESCRIBE " + t, "ColumnName").subList(0, 4));
        // Only tags, the array, carries an aggregate path.
        assertEquals(List.of("/json/tags"), select("", "DESCRIBE " + t, "other:aggregate").stream().filter(a -> a != null).toList());

        // Five messages at PageSize=2 take three pages; one page alone holds two.
        List<LinkedHashMap<String, String>> all = rows(key, "SELECT * FROM " + t);
        assertEquals(List.of("1", "2", "3000000000", "4", "5"), all.stream().map(r -> r.get("id")).toList());
        assertEquals(List.of("k0", "k1", "k2", "k3", "k4"), all.stream().map(r -> r.get("k")).toList());
        // OneShotRead=true stops after the first page, so only two of the five messages come back.
        assertEquals(List.of("1", "2"), select(key + "OneShotRead=true", "SELECT * FROM " + t, "id"));
        LinkedHashMap<String, String> row = rows("", "SELECT * FROM " + t + " LIMIT 1").get(0);
        // Without key settings there is no k column, and the first message lacks tags and n.
        assertEquals(List.of("id", "a.b", "Offset", "Partition", "Timestamp"), List.copyOf(row.keySet()));
        assertEquals(List.of("x", "0", "0"), List.of(row.get("a.b"), row.get("Offset"), row.get("Partition")));
        assertTrue(Long.parseLong(row.get("Timestamp")) > 0);
    }

    @Test
    void partitionsLimitAndOffset() throws Exception {
        String t = topic(0, "a", 0, "b", 0, "c", 0, "d", 1, "e", 2, "f");
        String text = "SerializationFormat=STRING;";
        assertEquals(List.of("1"), select(text, "SELECT * FROM " + t + " WHERE Partition = 1", "Partition"));
        // A set is compared because the order across partitions is not asserted; partition 1's "e"
        // is excluded.
        assertEquals(Set.of("a", "b", "c", "d", "f"), Set.copyOf(select(text, "SELECT * FROM " + t + " WHERE Partition IN (0, 2)", "Message")));
        // Contradictory partition conditions select no partitions, so nothing is read.
        assertEquals(List.of(), select(text, "SELECT * FROM " + t + " WHERE Partition = 1 AND Partition = 2", "Message"));
        assertEquals(List.of(), select(text, "SELECT * FROM " + t + " WHERE Partition = 7", "Message"));
        // The offset and the limit left carry over from page to page.
        assertEquals(List.of("b", "c", "d"), select(text, "SELECT * FROM " + t + " WHERE Partition = 0 LIMIT 3 OFFSET 1", "Message"));
        // Skipping a, b and c crosses the first page boundary at PageSize=2.
        assertEquals(List.of("d"), select(text, "SELECT * FROM " + t + " WHERE Partition = 0 OFFSET 3", "Message"));
        assertEquals(List.of(), select(text, "SELECT * FROM " + t + " LIMIT 0", "Message"));
    }

    @Test
    void avroValuesAndChildTable() throws Exception {
        String schema = "{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},"
                + "{\"name\":\"items\",\"type\":{\"type\":\"array\",\"items\":\"string\"}}]}";
        SchemaRegistryClient registry = new SchemaRegistryClient("http://127.0.0.1:8081", null);
        String plain = topic(0, avro(schema, 1, null), 0, avro(schema, 2, null));
        registry.registerSchema(plain, schema, SchemaType.AVRO);
        // The header id is obtained by registering under another subject, so the wire topic's
        // messages name that subject's id.
        int id = registry.registerSchema("sel_other", schema, SchemaType.AVRO);
        String wire = topic(0, avro(schema, 3, id), 0, avro(schema, 4, id));
        registry.registerSchema(wire, schema, SchemaType.AVRO);

        String reg = "RegistryUrl=http://127.0.0.1:8081;TypeDetectionScheme=SchemaRegistry;";
        assertEquals(List.of("1", "2"), select(reg, "SELECT * FROM " + plain, "id"));
        assertEquals(List.of("[\"a1\",\"b1\"]", "[\"a2\",\"b2\"]"), select(reg, "SELECT * FROM " + plain, "items"));
        // The header format strips the five leading bytes, and the items array becomes the child
        // table <topic>_items.
        reg += "UseConfluentAvroFormat=true;RegistryArraysAsChildTables=true;";
        assertEquals(List.of("3", "4"), select(reg, "SELECT * FROM " + wire, "id"));
        assertEquals(List.of("a3", "b3", "a4", "b4"), select(reg, "SELECT * FROM " + wire + "_items", "items"));
        // ArrayIndex restarts at 0 for each message's array.
        assertEquals(List.of("0", "1", "0", "1"), select(reg, "SELECT * FROM " + wire + "_items", "ArrayIndex"));
    }

    private static byte[] avro(String schema, int n, Integer schemaId) throws Exception {
        Schema s = new Schema.Parser().parse(schema);
        GenericRecord r = new GenericData.Record(s);
        r.put("id", n);
        r.put("items", List.of("a" + n, "b" + n));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is a zero byte followed by the schema id as four big-endian bytes.
        if (schemaId != null)
            out.write(ByteBuffer.allocate(5).put((byte) 0).putInt(schemaId).array());
        BinaryEncoder e = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(s).write(r, e);
        // The binary encoder buffers its output, so without flush the returned bytes could be
        // incomplete.
        e.flush();
        return out.toByteArray();
    }

    /**
     * The result is a set of partition numbers, an empty set when none can match, or null when the
     * clause does not restrict partitions.
     */
    private static Object partitions(String where) throws CommandException {
        return KafkaRecordReader.partitionFilter(new QueryStatement("SELECT * FROM t WHERE " + where, new HashMap<String, Object>()).getSelect().getCriteria());
    }

    @Test
    void partitionFilterRules() throws CommandException {
        assertEquals(Set.of(1), partitions("Partition = 1 AND id = 2"));
        // The literal may be on either side of the comparison, and the column name's case does not
        // matter.
        assertEquals(Set.of(2), partitions("2 = partition"));
        // AND intersects {1} and {2}, giving an empty set.
        assertEquals(Set.of(), partitions("Partition = 1 AND Partition = 2"));
        assertEquals(Set.of(1, 2), partitions("Partition = 1 OR Partition = 2"));
        // Because one OR branch does not limit partitions, the whole clause cannot limit them.
        assertNull(partitions("Partition = 1 OR id = 2"));
        // A NULL entry in the IN list is skipped.
        assertEquals(Set.of(1, 3), partitions("Partition IN (1, NULL, 3)"));
        assertNull(partitions("Partition = NULL"));
        assertNull(partitions("Partition > 1"));
        // A non-numeric literal maps to -1, which no partition number equals.
        assertEquals(Set.of(-1), partitions("Partition = 'x'"));
    }
}
