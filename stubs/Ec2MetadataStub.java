// Stand-in for the AWS EC2 instance-metadata service (IMDSv2) for UseEC2Roles: the token PUT, the
// role list and the role's credentials (fixed test keys that MskIamCheckHandler knows, expiring in
// 15 minutes). Run: java stubs/Ec2MetadataStub.java <port>; clients use
// AWS_EC2_METADATA_SERVICE_ENDPOINT=http://127.0.0.1:<port>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Ec2MetadataStub {
    static final String ROLE = "belmevo-standin-role";
    static final String CREDENTIALS_PATH = "/latest/meta-data/iam/security-credentials/";
    static final String ACCESS_KEY = "ASIAIOSFODNN7EXAMPLE";
    static final String SECRET_KEY = "je7MtGbClwBF/2Zp9Utk/h3yCo8nvbEXAMPLEKEY";
    static final String SESSION_TOKEN = "IQoJb3JpZ2luX2VjEXAMPLE/standin+session=token";
    static final Set<String> imdsTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Ec2MetadataStub::handle);
        server.start();
        System.out.println("instance-metadata stand-in on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String token = ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token");
        if (path.equals("/latest/api/token") && ex.getRequestMethod().equals("PUT")) {
            String issued = UUID.randomUUID().toString();
            imdsTokens.add(issued);
            reply(ex, 200, issued);
        } else if (token == null || !imdsTokens.contains(token)) {
            reply(ex, 401, "");
        } else if (path.equals(CREDENTIALS_PATH)) {
            reply(ex, 200, ROLE);
        } else if (path.equals(CREDENTIALS_PATH + ROLE)) {
            Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            reply(ex, 200, "{\"Code\":\"Success\",\"LastUpdated\":\"" + now + "\",\"Type\":\"AWS-HMAC\","
                    + "\"AccessKeyId\":\"" + ACCESS_KEY + "\",\"SecretAccessKey\":\"" + SECRET_KEY + "\","
                    + "\"Token\":\"" + SESSION_TOKEN + "\",\"Expiration\":\"" + now.plus(15, ChronoUnit.MINUTES) + "\"}");
        } else {
            reply(ex, 404, "");
        }
    }

    static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
