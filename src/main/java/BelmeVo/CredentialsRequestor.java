/*
 * Fetches temporary credentials from the EC2 instance metadata service in three HTTP calls: a PUT
 * for a session token valid for 21600 seconds, a GET listing the role name, and a GET of that
 * role's credentials as JSON. Each call goes through send, which fails on any status but 200. Any
 * failure along the way becomes one CommandException that names the endpoint. The four fields are
 * filled only after a successful request, and the getters return null before it.
 */
package BelmeVo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Instance-role credentials from the EC2 instance metadata service (IMDSv2): a session token, the
 * role's name, then the role's credentials. AWS_EC2_METADATA_SERVICE_ENDPOINT overrides the
 * service's address, as in the AWS SDKs.
 */
public class CredentialsRequestor {
    private String accessKey;
    private String secretKey;
    private String sessionToken;
    private String expires;

    public void request(ConnectionContext config, CredentialSet credentials) throws CommandException {
        // Trailing slashes are trimmed so the paths below join with a single slash; an endpoint
        // ending in "//" loses both.
        String endpoint = StringUtil.orDefault(System.getenv("AWS_EC2_METADATA_SERVICE_ENDPOINT"), "http://169.254.169.254").replaceAll("/+$", "");
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        try {
            String token = send(client, HttpRequest.newBuilder(URI.create(endpoint + "/latest/api/token"))
                    .header("X-aws-ec2-metadata-token-ttl-seconds", "21600").PUT(HttpRequest.BodyPublishers.noBody()));
            String path = endpoint + "/latest/meta-data/iam/security-credentials/";
            // One role name a line; an instance has one role.
            String role = send(client, HttpRequest.newBuilder(URI.create(path)).header("X-aws-ec2-metadata-token", token)).trim().split("\n")[0];
            JsonNode json = new ObjectMapper().readTree(send(client, HttpRequest.newBuilder(URI.create(path + role)).header("X-aws-ec2-metadata-token", token)));
            // Any Code other than Success counts as a failure, and this exception's message ends
            // up in the CommandException below.
            if (!"Success".equals(json.path("Code").asText()))
                throw new IllegalStateException("the role " + role + " gave Code " + json.path("Code").asText());
            accessKey = json.path("AccessKeyId").asText();
            secretKey = json.path("SecretAccessKey").asText();
            sessionToken = json.path("Token").asText();
            // Expiration is kept as the service's text and is not parsed.
            expires = json.path("Expiration").asText();
        } catch (Exception ex) {
            throw ExceptionFactory.fromError(MessageFormatter.message("Could not get instance-role credentials from {0}: {1}", endpoint, StringUtil.messageOf(ex)).build(), ex);
        }
    }

    private static String send(HttpClient client, HttpRequest.Builder request) throws Exception {
        // Each request gets a 10-second timeout on top of the client's 5-second connect timeout.
        HttpResponse<String> response = client.send(request.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
            throw new IllegalStateException("HTTP " + response.statusCode() + " for " + response.uri().getPath());
        return response.body();
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getExpires() {
        return expires;
    }
}
