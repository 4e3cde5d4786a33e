package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.time.Instant;
import org.junit.jupiter.api.Test;

class MskIamTokenProviderTest {
    private static final DateStamp CLOCK = new DateStamp(Instant.parse("2015-08-30T12:36:00Z").toEpochMilli());

    private static JsonNode json(String token) throws Exception {
        return new ObjectMapper().readTree(token);
    }

    // The IAM ListUsers GET example of the AWS SigV4 documentation.
    @Test
    void signerGivesThePublishedExampleFigures() throws Exception {
        String canonicalRequest = "GET\n/\nAction=ListUsers&Version=2010-05-08\n"
                + "content-type:application/x-www-form-urlencoded; charset=utf-8\nhost:iam.amazonaws.com\nx-amz-date:20150830T123600Z\n\n"
                + "content-type;host;x-amz-date\ne3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
        String hash = AwsSigner.sha256Hex(canonicalRequest);
        assertEquals("f536975d06c0309214f805bb90ccff089219ecd68b2577efef23edd43b7e1a59", hash);
        String toSign = AwsSigner.stringToSign("iam", CLOCK, "us-east-1", hash);
        assertEquals("AWS4-HMAC-SHA256\n20150830T123600Z\n20150830/us-east-1/iam/aws4_request\n" + hash, toSign);
        assertEquals("5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7",
                AwsSigner.signature("iam", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", CLOCK, "us-east-1", toSign));
        assertEquals("AKID%2F2015%20a~b%3D%2B", AwsSigner.urlEncode("AKID/2015 a~b=+", true));
    }

    @Test
    void signedUrlCarriesTheSignedFields() throws Exception {
        JsonNode t = json(MskIamTokenProvider.buildSignedUrl("b-1.demo.kafka.us-east-1.amazonaws.com", "us-east-1", "AKID", "secret", null, CLOCK));
        assertEquals("2020_10_22", t.get("version").asText());
        assertEquals("b-1.demo.kafka.us-east-1.amazonaws.com", t.get("host").asText());
        assertEquals("kafka-cluster:Connect", t.get("action").asText());
        assertEquals("AKID/20150830/us-east-1/kafka-cluster/aws4_request", t.get("x-amz-credential").asText());
        assertEquals("20150830T123600Z", t.get("x-amz-date").asText());
        assertEquals("900", t.get("x-amz-expires").asText());
        assertTrue(t.get("x-amz-signature").asText().matches("[0-9a-f]{64}"));
        assertNull(t.get("x-amz-security-token"));

        // A session token is signed too, so it changes the signature.
        JsonNode s = json(MskIamTokenProvider.buildSignedUrl("b-1.demo.kafka.us-east-1.amazonaws.com", "us-east-1", "AKID", "secret", "to/ken+=", CLOCK));
        assertEquals("to/ken+=", s.get("x-amz-security-token").asText());
        assertNotEquals(t.get("x-amz-signature").asText(), s.get("x-amz-signature").asText());
    }

    @Test
    void regionComesFromTheSettingOrAnMskBrokerName() throws Exception {
        assertEquals("eu-west-1", AwsSigner.detectRegion("b-1.demo.abc123.c2.kafka.eu-west-1.amazonaws.com"));
        assertEquals("us-east-2", AwsSigner.detectRegion("boot-abc.c1.kafka-serverless.us-east-2.amazonaws.com"));
        assertNull(AwsSigner.detectRegion("kafka.example.com"));

        ConnectionContext detected = new ConnectionContext("BootstrapServers=b-1.demo.abc.c2.kafka.eu-west-1.amazonaws.com:9098,b-2.x:9098;AccessKey=AKID;SecretKey=s");
        assertTrue(json(MskIamTokenProvider.getInstance(detected).signToken("h")).get("x-amz-credential").asText().contains("/eu-west-1/"));
        ConnectionContext explicit = new ConnectionContext("BootstrapServers=b-1.demo.abc.c2.kafka.eu-west-1.amazonaws.com:9098;Region=ap-south-1;AccessKey=AKID;SecretKey=s");
        assertTrue(json(MskIamTokenProvider.getInstance(explicit).signToken("h")).get("x-amz-credential").asText().contains("/ap-south-1/"));
    }

    // Needs the instance-metadata stand-in (scripts/services.sh start) at AWS_EC2_METADATA_SERVICE_ENDPOINT.
    @Test
    void roleCredentialsAreFetchedAgainOnceExpired() throws Exception {
        ConnectionContext c = new ConnectionContext("AWSRegion=us-east-1");
        c.setProperty("_accesskey", "ASIAOLD");
        c.setProperty("_secretkey", "old");
        c.setProperty("_sessiontoken", "oldtoken");
        c.setProperty("_expires", Instant.now().plusSeconds(60).toString());
        MskIamTokenProvider provider = MskIamTokenProvider.getInstance(c);
        assertTrue(json(provider.signToken("h")).get("x-amz-credential").asText().startsWith("ASIAOLD/"));

        c.setProperty("_expires", Instant.now().minusSeconds(1).toString());
        JsonNode t = json(provider.signToken("h"));
        assertTrue(t.get("x-amz-credential").asText().startsWith("ASIAIOSFODNN7EXAMPLE/"));
        assertEquals("IQoJb3JpZ2luX2VjEXAMPLE/standin+session=token", t.get("x-amz-security-token").asText());
        assertTrue(Instant.parse(c.getProperty("_expires")).isAfter(Instant.now()));
    }
}
