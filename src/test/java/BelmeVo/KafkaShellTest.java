package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.jupiter.api.Test;

// Needs the local services (scripts/services.sh start): the broker on 9092 and the registry stand-in on 8081.
class KafkaShellTest {
    private static final String BROKER = "BootstrapServers=127.0.0.1:9092;CreateTableReplicationFactor=1;";
    private static final String REGISTRY = "RegistryUrl=http://127.0.0.1:8081;";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private ArrayList<LinkedHashMap<String, String>> run(String connection, String sql) {
        return KafkaShell.run(connection, new HashMap<String, Object>(), sql, new PrintStream(out, true));
    }

    private static List<String> column(List<LinkedHashMap<String, String>> rows, String field) {
        return rows.stream().map(r -> r.get(field)).toList();
    }

    @Test
    void createTableAndDescribe() throws Exception {
        String t = "ddl_" + System.nanoTime();
        List<LinkedHashMap<String, String>> rows = run(BROKER + "TypeDetectionScheme=None;SerializationFormat=JSON;CreateTablePartitions=3;ErrorOnCreateExisting=true",
                "CREATE TABLE " + t + " (id INTEGER NOT NULL, name VARCHAR(20));\nDESCRIBE " + t + ";\nCREATE TABLE " + t + " (id INTEGER)");
        assertEquals(List.of("id", "name", "Partition", "Offset", "Timestamp"), column(rows, "ColumnName"));
        assertEquals(List.of("integer", "string", "integer", "long", "long"), column(rows, "DataTypeName"));
        assertEquals("JSON", rows.get(0).get("other:resolvedformat"));
        assertTrue(out.toString().contains("ERROR: The table [" + t + "] already exists."), out.toString());
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        try (AdminClient admin = AdminClient.create(props)) {
            assertEquals(3, admin.describeTopics(List.of(t)).all().get().get(t).partitions().size());
        }
    }

    @Test
    void registrySchemaAndChildTables() throws Exception {
        String t = "reg_" + System.nanoTime();
        String settings = BROKER + REGISTRY + "TypeDetectionScheme=SchemaRegistry;RegistryArraysAsChildTables=true";
        run(settings, "CREATE TABLE " + t + " (id INTEGER NOT NULL, tag VARCHAR(20))");
        SchemaRegistryClient registry = new SchemaRegistryClient("http://127.0.0.1:8081", null);
        assertEquals("{\"type\":\"record\",\"name\":\"" + t + "_schema\",\"fields\":[{\"type\":\"int\",\"name\":\"id\"},"
                + "{\"type\":[\"null\",\"string\"],\"name\":\"tag\"}]}", registry.getLatest(t + "-value").schema);

        // A later version with an array: the topic's table loses it, and a child table holds its items.
        registry.registerSchema(t, "{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},"
                + "{\"name\":\"addr\",\"type\":{\"type\":\"record\",\"name\":\"a\",\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}},"
                + "{\"name\":\"items\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"i\",\"fields\":[{\"name\":\"sku\",\"type\":\"string\"}]}}}]}",
                SchemaType.AVRO);
        List<LinkedHashMap<String, String>> rows = run(settings, "DESCRIBE " + t);
        assertEquals(List.of("id", "addr.city", "Partition", "Offset", "Timestamp"), column(rows, "ColumnName"));
        assertEquals(List.of("false", "false", "true", "true", "false"), column(rows, "IsRequired"));
        rows = run(settings, "DESCRIBE " + t + "_items");
        assertEquals(List.of("sku", "ArrayIndex", "Partition", "Offset", "Timestamp"), column(rows, "ColumnName"));
        assertEquals("true", rows.get(1).get("IsKey"));
        assertEquals(t + ".Partition", rows.get(2).get("References"));
        assertEquals(t + ".Offset", rows.get(3).get("References"));

        // Registry only: the table is the subject's, and no broker is asked.
        rows = run("BootstrapServers=127.0.0.1:1;" + REGISTRY + "SchemaRegistryOnly=true;ValidateRegistryTopics=false;TypeDetectionScheme=SchemaRegistryAggregate",
                "DESCRIBE " + t);
        assertEquals(List.of("id", "addr", "items", "Partition", "Offset", "Timestamp"), column(rows, "ColumnName"));
        assertEquals("/json/addr", rows.get(1).get("other:aggregate"));
        assertEquals("string", rows.get(1).get("DataTypeName"));
    }

    @Test
    void refusals() {
        run("BootstrapServers=127.0.0.1:1;SchemaMergeMode=Simple", "CREATE TABLE x (a INTEGER)");
        run("BootstrapServers=127.0.0.1:1;SchemaRegistryOnly=true", "CREATE TABLE x (a INTEGER)");
        assertEquals("ERROR: Operation CREATE TABLE not supported when SchemaMergeMode is enabled\n"
                + "ERROR: Cannot perform this operation when SchemaRegistryOnly=true\n", out.toString());
    }
}
