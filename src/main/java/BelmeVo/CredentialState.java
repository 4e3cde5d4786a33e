package BelmeVo;

/**
 * The instance-role credentials a connection has cached: the key and when it expires (ISO-8601, as
 * the metadata service gives it).
 */
public class CredentialState {
    public final String accessKey;
    public final String expires;

    public CredentialState(ConnectionContext config) {
        // Each is null when not cached; both are read once, at construction.
        this.accessKey = config.getProperty("_accesskey");
        this.expires = config.getProperty("_expires");
    }
}
