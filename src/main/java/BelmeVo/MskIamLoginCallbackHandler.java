/*
 * Supplies Kafka's SASL client with a signed token: configure takes the ConnectionContext from the
 * client configuration, then every handle call signs a fresh token for each token callback in the
 * batch.
 */
package BelmeVo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;

/**
 * The SASL OAUTHBEARER login callback of AuthScheme=AWSMSKIAM: the client's token is
 * MskIamTokenProvider.signToken for the first bootstrap host, base64url-encoded because an
 * OAUTHBEARER token allows only letters, digits, '-', '_' and '.'. The client signs again before
 * the token's 900 seconds run out.
 */
public class MskIamLoginCallbackHandler implements AuthenticateCallbackHandler {
    // The client configuration entry that carries the ConnectionContext (see KafkaSecurity).
    public static final String CONNECTION = "belmevo.connection";

    /**
     * Null until configure runs; handle reads BootstrapServers and the token provider through it.
     */
    private ConnectionContext connection;

    @Override
    public void configure(Map<String, ?> configs, String saslMechanism, List<AppConfigurationEntry> jaasConfigEntries) {
        connection = (ConnectionContext) configs.get(CONNECTION);
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Any other callback kind stops the whole batch with UnsupportedCallbackException.
            if (!(callback instanceof OAuthBearerTokenCallback))
                throw new UnsupportedCallbackException(callback);
            // Taken before signing, so the token's start and expiry count from the request.
            long start = System.currentTimeMillis();
            String token;
            try {
                String host = MskIamTokenProvider.extractHost(connection.getProperty("BootstrapServers"));
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MskIamTokenProvider.getInstance(connection).signToken(host).getBytes(StandardCharsets.UTF_8));
            } catch (CommandException ex) {
                // CommandException is rethrown as IOException, which handle's signature allows.
                throw new IOException(ex.getMessage(), ex);
            }
            ((OAuthBearerTokenCallback) callback).token(new OAuthBearerToken() {
                public String value() { return token; }
                public Set<String> scope() { return Collections.emptySet(); }
                // An absolute expiry in epoch millis, not a duration: start plus 900000.
                public long lifetimeMs() { return start + 900 * 1000L; }
                public String principalName() { return "AWSMSKIAM"; }
                public Long startTimeMs() { return start; }
            });
        }
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void close() {
    }
}
