package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.Test;

// Needs the local services (scripts/services.sh start): the broker on 9092 and the registry stand-in on 8081.
class KafkaInsertStatementTest {
    private static final String JSON = "BootstrapServers=127.0.0.1:9092;CreateTableReplicationFactor=1;TypeDetectionScheme=None;SerializationFormat=JSON;";
    private static final String REGISTRY = "BootstrapServers=127.0.0.1:9092;CreateTableReplicationFactor=1;RegistryUrl=http://127.0.0.1:8081;TypeDetectionScheme=SchemaRegistry;";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private List<LinkedHashMap<String, String>> run(String settings, String sql, String... params) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < params.length; i += 2)
            values.put(params[i], params[i + 1]);
        return KafkaShell.run(settings, values, sql, new PrintStream(out, true));
    }

    // Each message as partition|key|value, text as it is, Avro in hex.
    private static List<String> messages(String topic, boolean hex) {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        ArrayList<String> found = new ArrayList<String>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<byte[], byte[]>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> parts = consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition())).toList();
            consumer.assign(parts);
            consumer.seekToBeginning(parts);
            for (int i = 0; i < 4; i++)
                for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofMillis(500)))
                    found.add(r.partition() + "|" + text(r.key(), false) + "|" + text(r.value(), hex));
        }
        return found;
    }

    private static String text(byte[] b, boolean hex) {
        return b == null ? null : hex ? HexFormat.of().formatHex(b) : new String(b);
    }

    private static String topic(String settings, String columns) {
        String t = "ins_" + System.nanoTime();
        new KafkaInsertStatementTest().run(settings + "CreateTablePartitions=2", "CREATE TABLE " + t + " (" + columns + ")");
        return t;
    }

    @Test
    void insertValues() {
        String t = topic(JSON, "Id INTEGER, Name VARCHAR(20)");
        List<LinkedHashMap<String, String>> rows = run(JSON, "INSERT INTO " + t + " (Id, Name, Partition) VALUES (@id, @name, @p)", "id", "5", "name", "Bob", "p", "1");
        assertEquals("{\"Id\":\"5\",\"Name\":\"Bob\"}", rows.get(0).get("Output"));
        assertEquals(List.of("1|null|{\"Id\":\"5\",\"Name\":\"Bob\"}"), messages(t, false));
    }

    @Test
    void bulkInsertFromTemp() {
        String t = topic(JSON, "Id INTEGER, Name VARCHAR(20)");
        List<LinkedHashMap<String, String>> rows = run(JSON, "INSERT INTO r#TEMP (Id, Name, Partition) VALUES (@a, @n, 1); INSERT INTO r#TEMP (Id, Name, Partition) VALUES (@b, @n, 1);"
                + "INSERT INTO " + t + " (Id, Name, Partition) SELECT Id, Name, Partition FROM r#TEMP", "a", "1", "b", "2.5", "n", "Ann");
        assertEquals("[{Row@Id=0, Success=true}, {Row@Id=1, Success=true}]", rows.toString());
        assertEquals(List.of("1|null|{\"Id\":1,\"Name\":\"Ann\"}", "1|null|{\"Id\":2.5,\"Name\":\"Ann\"}"), messages(t, false));
    }

    @Test
    void keys() {
        String t = topic(JSON, "Id INTEGER");
        run(JSON + "MessageKeyType=JSON", "INSERT INTO " + t + " (Id, [Address.City], MessageKeyColumn, Partition) VALUES (@id, @city, @target, 0)",
                "id", "1", "city", "Oslo", "target", "Address");
        run(JSON + "MessageKeyType=STRING", "INSERT INTO " + t + " (Id, MessageKeyColumnValue, Partition) VALUES (@id, @key, 0)", "id", "2", "key", "k2");
        run(JSON, "INSERT INTO " + t + " (Id, MessageKeyColumnValue, MessageKeyType, Partition) VALUES (@id, @key, @type, 0)",
                "id", "3", "key", "k3", "type", "string");
        // No columns are known for the topic here, so the MessageKeyColumn setting puts Id in the key only.
        run(JSON + "MessageKeyType=STRING;MessageKeyColumn=Id", "INSERT INTO " + t + " (Id, Name, Partition) VALUES (@id, @name, 0)", "id", "4", "name", "Dan");
        assertEquals(List.of("0|{\"City\":\"Oslo\"}|{\"Id\":\"1\",\"Address\":{\"City\":\"Oslo\"}}", "0|k2|{\"Id\":\"2\"}", "0|k3|{\"Id\":\"3\"}",
                "0|4|{\"Name\":\"Dan\"}"),
                messages(t, false));
    }

    @Test
    void bulkMessagesAndNestedTemp() {
        String t = topic(JSON, "Id INTEGER");
        run(JSON + "UseBulkMessages=true", "INSERT INTO " + t + " (Id, Partition) VALUES (@a, 1), (@b, NULL)", "a", "1", "b", "2");
        // The cell value names the temp table; the column names the array field.
        run(JSON, "INSERT INTO Lines#TEMP (Sku) VALUES (@a); INSERT INTO Lines#TEMP (Sku, Qty) VALUES (@b, @b);"
                + "INSERT INTO " + t + " (Id, Items, Partition) VALUES (@a, @items, 1)", "a", "x", "b", "y", "items", "Lines#temp");
        assertEquals(List.of("1|null|[{\"Id\":\"1\"},{\"Id\":\"2\"}]", "1|null|{\"Id\":\"x\",\"Items\":[{\"Sku\":\"x\",\"Qty\":null},{\"Sku\":\"y\",\"Qty\":\"y\"}]}"),
                messages(t, false));
    }

    @Test
    void avroValues() {
        String t = topic(REGISTRY, "id INTEGER NOT NULL, tag VARCHAR(20)");
        int id = assertDoesNotThrow(() -> new SchemaRegistryClient("http://127.0.0.1:8081", null).getLatest(t + "-value").id);
        run(REGISTRY, "INSERT INTO " + t + " (ID, tag, Partition) VALUES (@id, @tag, 0)", "id", "5", "tag", "abc");
        run(REGISTRY + "UseConfluentAvroFormat=true", "INSERT INTO " + t + " (id, Partition) VALUES (@id, 0)", "id", "-1");
        run(REGISTRY, "INSERT INTO " + t + " (tag) VALUES (@tag)", "tag", "abc");
        assertEquals(List.of("0|null|0a0206616263", "0|null|00" + String.format("%08x", id) + "0100"), messages(t, true));
        assertTrue(out.toString().endsWith("ERROR: Field id: A value is required for Avro type int\n"), out.toString());
    }

    @Test
    void avroKeySchema() throws Exception {
        String t = topic(REGISTRY, "id INTEGER NOT NULL");
        String keySchema = MessageWriter.JSON.createObjectNode().put("schema", "{\"type\":\"record\",\"name\":\"K\",\"fields\":[{\"name\":\"kid\",\"type\":\"int\"}]}").toString();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8081/subjects/" + t + "-key/versions"))
                .POST(HttpRequest.BodyPublishers.ofString(keySchema)).build(), HttpResponse.BodyHandlers.ofString());
        // With no MessageKeyColumn the key schema's column kid keeps its name, for each row and in bulk.
        run(REGISTRY, "INSERT INTO " + t + " (kid, id, Partition) VALUES (@k, @id, 0); INSERT INTO r#TEMP (kid, id, Partition) VALUES (@k, @id, 0);"
                + "INSERT INTO " + t + " (kid, id, Partition) SELECT kid, id, Partition FROM r#TEMP", "k", "7", "id", "5");
        assertEquals(List.of("0|\u000e|0a", "0|\u000e|0a"), messages(t, true), out.toString());
    }

    @Test
    void refusals() {
        String t = topic(JSON, "Id INTEGER");
        String sql = "INSERT INTO " + t + " (Id, Partition) VALUES (1, -2);"
                + "INSERT INTO " + t + " (Id, MessageKeyColumn, MessageKeyColumnValue) VALUES (1, 'Id', 'k');"
                + "INSERT INTO " + t + " (Id, MessageKeyColumn) VALUES (1, 'Id, Nope');"
                + "INSERT INTO " + t + " (Id, MessageKeyColumnValue, MessageKeyType) VALUES (1, 'k', 'STRING'), (2, 'k', NULL)";
        run(JSON + "MessageKeyType=STRING", sql);
        run(JSON.replace("JSON", "AUTO"), "INSERT INTO " + t + " (Id) VALUES (1)");
        assertEquals("ERROR: Cannot perform INSERT using a negative Partition\n"
                + "ERROR: Cannot specify both MessageKeyColumn and MessageKeyColumnValue in the same INSERT statement\n"
                + "ERROR: MessageKeyColumn target Nope did not match any column in the INSERT statement\n"
                + "ERROR: All rows in a multi-row INSERT must use the same MessageKeyType; expected 'STRING' (from row 1) but row 2 specified 'NULL'\n"
                + "ERROR: Could not determine correct SerializationFormat. Please set SerializationFormat to a specific format (not AUTO) to INSERT into this topic.\n",
                out.toString());
    }
}
