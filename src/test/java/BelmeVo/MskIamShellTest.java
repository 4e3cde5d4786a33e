package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

// AuthScheme=AWSMSKIAM through the broker's SASL_PLAINTEXT listener on 9094, whose MSK IAM stand-in
// checks each token's signature, and the instance-metadata stand-in (scripts/services.sh start).
class MskIamShellTest {
    private static final String IAM = "BootstrapServers=127.0.0.1:9094;AuthScheme=AWSMSKIAM;CreateTableReplicationFactor=1;ErrorOnCreateExisting=true;"
            + "TypeDetectionScheme=None;SerializationFormat=JSON;ReadDuration=3;";
    private static final String STATIC_KEYS = "AWSRegion=us-east-1;AWSAccessKey=AKIAIOSFODNN7EXAMPLE;";

    private static String run(String settings, String sql) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KafkaShell.run(IAM + settings, new HashMap<String, Object>(), sql, new PrintStream(out, true));
        return out.toString();
    }

    // The second CREATE of a table is refused as existing: the first one made the topic; the row
    // inserted then reads back.
    @Test
    void createInsertSelectWithStaticKeysAndWithInstanceRole() {
        for (String credentials : new String[] { STATIC_KEYS + "AWSSecretKey=wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "AWSRegion=us-east-1;UseEC2Roles=true" }) {
            String t = "iam_" + System.nanoTime();
            String out = run(credentials, "CREATE TABLE " + t + " (id INTEGER); CREATE TABLE " + t + " (id INTEGER);"
                    + "INSERT INTO " + t + " (id) VALUES (7); SELECT id FROM " + t);
            assertTrue(out.startsWith("(0 rows)\nERROR: The table [" + t + "] already exists.\n"), out);
            assertTrue(out.contains("id=7, Offset=0, Partition=0"), out);
        }
    }

    @Test
    void wrongSecretAndMissingRegionAreRefused() {
        assertEquals("ERROR: {\"status\":\"invalid_token\"}\n", run(STATIC_KEYS + "AWSSecretKey=wrong", "CREATE TABLE iam_refused (id INTEGER)"));
        assertEquals("ERROR: AWSRegion is required for AuthScheme=AWSMSKIAM. Set AWSRegion explicitly or use an MSK broker hostname from which the region can be detected.\n",
                run("AWSAccessKey=AKIAIOSFODNN7EXAMPLE;AWSSecretKey=x", "CREATE TABLE iam_refused (id INTEGER)"));
    }
}
