package BelmeVo;

import java.time.Instant;

/**
 * Where a connection's AWS credentials come from: its static keys, or with UseEC2Roles the
 * instance-role credentials cached under the "_" properties by the last refresh.
 */
public class AwsCredentials {
    public static void populate(CredentialSet credentials, ConnectionContext config) {
        if (usesSessionCredentials(config)) {
            // The refresh fills these properties. The session token must go with the role keys.
            credentials.put("AccessKey", config.getProperty("_accesskey"));
            credentials.put("SecretKey", config.getProperty("_secretkey"));
            credentials.put("SecurityToken", config.getProperty("_sessiontoken"));
        } else {
            // AWSAccessKey and AWSSecretKey are passed ahead of AccessKey and SecretKey.
            credentials.put("AccessKey", StringUtil.firstNonEmpty(config.getProperty("AWSAccessKey"), config.getProperty("AccessKey")));
            credentials.put("SecretKey", StringUtil.firstNonEmpty(config.getProperty("AWSSecretKey"), config.getProperty("SecretKey")));
            credentials.put("SecurityToken", config.getProperty("AWSSessionToken"));
        }
    }

    // Instance-role credentials expire and are fetched again; static keys are used as given.
    public static boolean usesSessionCredentials(ConnectionContext config) {
        return config.getBoolean("UseEC2Roles", false);
    }

    // Nothing cached yet, or the cached credentials have expired.
    public static boolean needsRefresh(CredentialState state) {
        // expires must be an ISO-8601 instant or Instant.parse throws. A time equal to now counts
        // as expired.
        return StringUtil.isEmpty(state.accessKey) || StringUtil.isEmpty(state.expires)
                || !Instant.parse(state.expires).isAfter(Instant.now());
    }
}
