/*
 * Produces AWS MSK IAM authentication tokens for a Kafka connection. getInstance keeps one
 * provider per connection cache. The constructor settles the credential mode and the region from
 * the connection properties, and fails when no region can be found. Each signToken call refreshes
 * session credentials if needed, reads the current keys under a lock, and passes them to
 * buildSignedUrl. That method signs a SigV4 request for the kafka-cluster service and returns the
 * signed fields as a JSON string.
 */
package BelmeVo;

public class MskIamTokenProvider implements CloseableResource {

    private final ConnectionContext config;
    private final String region;

    private MskIamTokenProvider(ConnectionContext ctx) throws CommandException {
        this.config = ctx;

        // When no access key is set under either property name, EC2 instance roles are switched on
        // in the shared connection config.
        if(StringUtil.isEmpty(StringUtil.firstNonEmpty(this.config.getProperty("AWSAccessKey"), this.config.getProperty("AccessKey")))) {
            if(!this.config.getBoolean("UseEC2Roles", false)) {
                this.config.setProperty("UseEC2Roles", "true");
            }
        }

        String detectedRegion = StringUtil.firstNonEmpty(this.config.getProperty("AWSRegion"),
                this.config.getProperty("Region"));

        // Without an explicit region, the host of the first bootstrap server is extracted and
        // handed to AwsSigner.detectRegion; if that also yields nothing, construction throws.
        if(StringUtil.isEmpty(detectedRegion)) {
            String bootstrapServers = this.config.getProperty("BootstrapServers");
            if(!StringUtil.isEmpty(bootstrapServers)) {
                detectedRegion = extractHost(bootstrapServers);
                detectedRegion = AwsSigner.detectRegion(detectedRegion);
            }
        }

        if(StringUtil.isEmpty(detectedRegion)) {
            throw ExceptionFactory.create(MessageFormatter
                    .message("AWSRegion is required for AuthScheme=AWSMSKIAM. Set AWSRegion explicitly or use an MSK broker hostname from which the region can be detected.").build());
        }

        this.region = detectedRegion;
    }

    public static MskIamTokenProvider getInstance(ConnectionContext connectionContext) throws CommandException {
        ObjectCache cache = connectionContext.getCache();

        MskIamTokenProvider token;

        // Locking on the cache makes the get-then-put atomic, so concurrent callers on one
        // connection receive the same provider.
        synchronized(cache) {
            token = (MskIamTokenProvider) cache.get("MSKIAMToken");
            if(token == null) {
                token = new MskIamTokenProvider(connectionContext);
                cache.put("MSKIAMToken", token);
            }    
        }
        return token;
    }

    public String signToken(String host) throws CommandException {
        String accessKeyId;
        String secretKey;
        String sessionToken;
        // Refresh and read share one lock, so two callers cannot clear and refetch credentials at
        // once or read half-written values; signing then runs outside the lock on local copies.
        synchronized(this) {
            refreshCredentials();
            CredentialSet credentials = CredentialSets.create();
            AwsCredentials.populate(credentials, this.config);
            accessKeyId = credentials.get("AccessKey");
            secretKey = credentials.get("SecretKey");
            sessionToken = credentials.get("SecurityToken");
        }
        
        // The clock is read on each call, so each token carries its own timestamp and its own
        // 900-second lifetime.
        return buildSignedUrl(host, this.region, accessKeyId, secretKey, sessionToken, DateStamp.now());
    }

    private void refreshCredentials() throws CommandException {
        // Static keys skip the refresh entirely, as do session credentials that needsRefresh still
        // considers valid.
        if (!AwsCredentials.usesSessionCredentials(this.config)) {
            return;
        }

        if (!AwsCredentials.needsRefresh(new CredentialState(this.config))) {
            return;
        }

        // The cached temporary values are cleared before the request, so if request throws, the
        // config holds no old keys or expiry.
        this.config.setProperty("_accesskey", null);
        this.config.setProperty("_secretkey", null);
        this.config.setProperty("_sessiontoken", null);
        this.config.setProperty("_expires", null);

        CredentialSet credentials = CredentialSets.create();
        AwsCredentials.populate(credentials, this.config);

        CredentialsRequestor credentialsRequestor = new CredentialsRequestor();

        credentialsRequestor.request(this.config, credentials);

        // The new keys and their expiry are written back to the shared config, where later calls
        // read them.
        this.config.setProperty("_accesskey", credentialsRequestor.getAccessKey());
        this.config.setProperty("_secretkey", credentialsRequestor.getSecretKey());
        this.config.setProperty("_sessiontoken", credentialsRequestor.getSessionToken());
        this.config.setProperty("_expires", credentialsRequestor.getExpires());
    }

    public static String buildSignedUrl(String host, String region, String accessKeyId, String secretKey,
                                 String sessionToken, DateStamp clock) throws CommandException {
        String signerService = "kafka-cluster";
        String action = "kafka-cluster:Connect";
        String version = "2020_10_22";
        int expiresSeconds = 900;

        String dateTime = clock.format("yyyyMMdd'T'HHmmss'Z'");
        String scope = accessKeyId + "/" + AwsSigner.credentialScope(signerService, clock, region);

        // SigV4 requires the canonical query parameters in sorted order, so the optional security
        // token sits between Expires and SignedHeaders. The action value is already
        // percent-encoded, with the colon written as %3A.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("Action=").append("kafka-cluster%3AConnect");
        queryBuilder.append("&X-Amz-Algorithm=").append("AWS4-HMAC-SHA256");
        queryBuilder.append("&X-Amz-Credential=").append(AwsSigner.urlEncode(scope, true));
        queryBuilder.append("&X-Amz-Date=").append(dateTime);
        queryBuilder.append("&X-Amz-Expires=").append(expiresSeconds);
        if (!StringUtil.isEmpty(sessionToken)) {
            queryBuilder.append("&X-Amz-Security-Token=").append(AwsSigner.urlEncode(sessionToken, true));
        }
        queryBuilder.append("&X-Amz-SignedHeaders=").append("host");

        String canonicalQuery = queryBuilder.toString();

        StringBuilder canonicalRequest = new StringBuilder();
        // Canonical request layout: method, path "/", query, the single host header, a blank line
        // ending the header block, the signed-header list, and UNSIGNED-PAYLOAD in place of a body
        // hash.
        canonicalRequest.append("GET\n");
        canonicalRequest.append("/\n");
        canonicalRequest.append(canonicalQuery).append("\n");
        canonicalRequest.append("host:").append(host).append("\n");
        canonicalRequest.append("\n");
        canonicalRequest.append("host\n");
        canonicalRequest.append("UNSIGNED-PAYLOAD");

        // The signature covers the SHA-256 hex of the canonical request, wrapped in a
        // string-to-sign built from the same service, clock and region as the scope.
        String signature = AwsSigner.signature(signerService, secretKey, clock, region,
                AwsSigner.stringToSign(signerService, clock, region, AwsSigner.sha256Hex(canonicalRequest.toString())));

        // The JSON repeats the signed query values. Here the scope and the token are JSON-escaped,
        // while the query used URL encoding.
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"version\":\"").append(version).append("\",");
        json.append("\"host\":\"").append(host).append("\",");
        json.append("\"user-agent\":\"examplesoft\",");
        json.append("\"action\":\"").append(action).append("\",");
        json.append("\"x-amz-algorithm\":\"").append("AWS4-HMAC-SHA256").append("\",");
        json.append("\"x-amz-credential\":\"").append(StringUtil.escape(scope, false)).append("\",");
        json.append("\"x-amz-date\":\"").append(dateTime).append("\",");
        json.append("\"x-amz-expires\":\"").append(expiresSeconds).append("\",");
        json.append("\"x-amz-signedheaders\":\"host\",");
        json.append("\"x-amz-signature\":\"").append(signature).append("\"");
        if (!StringUtil.isEmpty(sessionToken)) {
            json.append(",\"x-amz-security-token\":\"").append(StringUtil.escape(sessionToken, false)).append("\"");
        }
        json.append("}");

        return json.toString();
    }

    // Returns the host part of the first bootstrap server, without its port.
    public static String extractHost(String bootstrapServers) {
        if(StringUtil.isEmpty(bootstrapServers)) {
            return "";
        }

        String firstServer = StringUtil.split(bootstrapServers, ',')[0].trim();

        // Only the last colon is cut, and only when it is not the first character:
        // "broker1:9098,broker2:9098" gives "broker1", and a server without a colon is returned
        // whole.
        int colonIndex = firstServer.lastIndexOf(':');
        return colonIndex > 0 ? firstServer.substring(0, colonIndex) : firstServer;
    }

    @Override
    public void close() throws Exception {

    }

}
