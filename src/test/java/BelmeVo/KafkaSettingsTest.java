package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class KafkaSettingsTest {
    private static String refusal(Executable call) {
        return assertThrows(CommandException.class, call).getMessage();
    }

    private static String invalid(String name, String mode) {
        return "Invalid " + name + " for " + mode + "=true. See the help for a list of required property settings.";
    }

    @Test
    void producerProperties() throws CommandException {
        Properties p = KafkaSettings.buildProducerProperties(new ConnectionContext("BootstrapServers=h:1;CompressionType=GZIP;ReadDuration=0"));
        assertEquals("gzip", p.get("compression.type"));
        assertEquals(1000, p.get("request.timeout.ms"));
        assertNull(p.get("security.protocol"));
        assertEquals("The specified value: [zstd] is not valid for property: [CompressionType].",
                refusal(() -> KafkaSettings.buildProducerProperties(new ConnectionContext("BootstrapServers=h:1;CompressionType=zstd"))));
        assertEquals("BootstrapServers is required in order to connect",
                refusal(() -> KafkaSettings.buildProducerProperties(new ConnectionContext("CompressionType=gzip"))));

        p = KafkaSettings.buildProducerProperties(new ConnectionContext("BootstrapServers=h:1;AuthScheme=Plain;User=u;Password=p\"w"));
        assertEquals("SASL_PLAINTEXT", p.get("security.protocol"));
        assertEquals("PLAIN", p.get("sasl.mechanism"));
        assertEquals("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"u\" password=\"p\\\"w\";", p.get("sasl.jaas.config"));
        assertEquals("User is required in order to use AuthScheme=Plain",
                refusal(() -> KafkaSettings.buildProducerProperties(new ConnectionContext("BootstrapServers=h:1;AuthScheme=Plain"))));
    }

    @Test
    void schemaRegistryOnly() throws CommandException {
        assertFalse(KafkaSettings.validateSchemaRegistryOnly(new ConnectionContext(""), false));
        String on = "SchemaRegistryOnly=true;ValidateRegistryTopics=false;TypeDetectionScheme=SchemaRegistry";
        assertTrue(KafkaSettings.validateSchemaRegistryOnly(new ConnectionContext(on), true));
        assertEquals("Cannot perform this operation when SchemaRegistryOnly=true",
                refusal(() -> KafkaSettings.validateSchemaRegistryOnly(new ConnectionContext(on), false)));
        assertEquals(invalid("TypeDetectionScheme", "SchemaRegistryOnly"),
                refusal(() -> KafkaSettings.validateSchemaRegistryOnly(new ConnectionContext(on + ";TypeDetectionScheme=None"), true)));
        assertEquals(invalid("ValidateRegistryTopics", "SchemaRegistryOnly"),
                refusal(() -> KafkaSettings.validateSchemaRegistryOnly(new ConnectionContext("SchemaRegistryOnly=true;TypeDetectionScheme=SchemaRegistry"), true)));
    }

    @Test
    void registryArraysAsChildTables() throws CommandException {
        assertFalse(KafkaSettings.validateRegistryArraysAsChildTables(new ConnectionContext("TypeDetectionScheme=None")));
        String on = "RegistryArraysAsChildTables=true;TypeDetectionScheme=SchemaRegistry";
        assertTrue(KafkaSettings.validateRegistryArraysAsChildTables(new ConnectionContext(on)));
        assertEquals(invalid("TypeDetectionScheme", "RegistryArraysAsChildTables"),
                refusal(() -> KafkaSettings.validateRegistryArraysAsChildTables(new ConnectionContext(on + ";TypeDetectionScheme=SchemaRegistryAggregate"))));
        assertEquals(invalid("SchemaMergeMode", "RegistryArraysAsChildTables"),
                refusal(() -> KafkaSettings.validateRegistryArraysAsChildTables(new ConnectionContext(on + ";SchemaMergeMode=Simple"))));
        assertEquals(invalid("ExposeQueueMetadataColumns", "RegistryArraysAsChildTables"),
                refusal(() -> KafkaSettings.validateRegistryArraysAsChildTables(new ConnectionContext(on + ";ExposeQueueMetadataColumns=false"))));
    }
}
