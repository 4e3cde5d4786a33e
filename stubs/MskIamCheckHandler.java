// Stand-in for Amazon MSK's IAM check: server callback handler of the local broker's OAUTHBEARER
// listener. Decodes the token (base64url of MskIamTokenProvider's JSON) and recomputes its SigV4
// signature with the known secret of its access key (the static test pair, or Ec2MetadataStub's
// role pair and session token); refuses a wrong key, session token, time or signature.
// Built by scripts/services.sh against the broker's own jars.
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallback;

public class MskIamCheckHandler implements AuthenticateCallbackHandler {
    static final Map<String, String> SECRETS = Map.of(
            "AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY",
            "ASIAIOSFODNN7EXAMPLE", "je7MtGbClwBF/2Zp9Utk/h3yCo8nvbEXAMPLEKEY");
    static final Map<String, String> SESSION_TOKENS = Map.of(
            "ASIAIOSFODNN7EXAMPLE", "IQoJb3JpZ2luX2VjEXAMPLE/standin+session=token");

    public void configure(Map<String, ?> configs, String mechanism, List<AppConfigurationEntry> entries) {
    }

    public void close() {
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (!(callback instanceof OAuthBearerValidatorCallback))
                throw new UnsupportedCallbackException(callback);
            OAuthBearerValidatorCallback validator = (OAuthBearerValidatorCallback) callback;
            try {
                validator.token(check(validator.tokenValue()));
            } catch (Exception ex) {
                System.err.println("MSK IAM stand-in refused a token: " + ex.getMessage());
                validator.error("invalid_token", null, null);
            }
        }
    }

    static OAuthBearerToken check(String value) throws Exception {
        JsonNode t = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(value));
        String credential = t.path("x-amz-credential").asText();
        String[] scope = credential.split("/");   // key, date, region, service, aws4_request
        String secret = SECRETS.get(scope[0]);
        if (secret == null || scope.length != 5 || !scope[3].equals("kafka-cluster") || !t.path("action").asText().equals("kafka-cluster:Connect"))
            throw new Exception("unknown key or request: " + credential);
        String sessionToken = t.path("x-amz-security-token").asText();
        if (!sessionToken.equals(SESSION_TOKENS.getOrDefault(scope[0], "")))
            throw new Exception("wrong session token for " + scope[0]);
        String date = t.path("x-amz-date").asText();
        Instant signed = LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")).toInstant(ZoneOffset.UTC);
        long expires = Long.parseLong(t.path("x-amz-expires").asText());
        if (Instant.now().isAfter(signed.plusSeconds(expires)) || !date.startsWith(scope[1]))
            throw new Exception("expired or misdated token: " + date);

        String query = "Action=kafka-cluster%3AConnect&X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential=" + encode(credential)
                + "&X-Amz-Date=" + date + "&X-Amz-Expires=" + expires
                + (sessionToken.isEmpty() ? "" : "&X-Amz-Security-Token=" + encode(sessionToken)) + "&X-Amz-SignedHeaders=host";
        String request = "GET\n/\n" + query + "\nhost:" + t.path("host").asText() + "\n\nhost\nUNSIGNED-PAYLOAD";
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + credential.substring(scope[0].length() + 1) + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] { scope[1], scope[2], scope[3], "aws4_request", toSign })
            key = hmac(key, part);
        if (!hex(key).equals(t.path("x-amz-signature").asText()))
            throw new Exception("signature does not match for " + scope[0]);

        return new OAuthBearerToken() {
            public String value() { return value; }
            public Set<String> scope() { return Collections.emptySet(); }
            public long lifetimeMs() { return signed.plusSeconds(expires).toEpochMilli(); }
            public String principalName() { return scope[0]; }
            public Long startTimeMs() { return signed.toEpochMilli(); }
        };
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
