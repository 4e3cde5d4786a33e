package BelmeVo;

import java.util.Properties;

/**
 * Client security settings by AuthScheme: None adds nothing, Plain signs in with User and Password
 * over SASL_PLAINTEXT, AWSMSKIAM uses an IAM token.
 */
public class KafkaSecurity {
    public static void applyClientSettings(Properties props, ConnectionContext c) throws CommandException {
        // Every other AuthScheme, None and Plain included, goes to applyAuthSettings, which
        // rejects unknown ones.
        if (StringUtil.equalsIgnoreCase(c.getProperty("AuthScheme"), "AWSMSKIAM"))
            applyIamAuthSettings(props, c);
        else
            applyAuthSettings(props, c);
    }

    public static void applyAuthSettings(Properties props, ConnectionContext c) throws CommandException {
        // With no AuthScheme set, the scheme is None and no security settings are added.
        String scheme = StringUtil.orDefault(c.getProperty("AuthScheme"), "None");
        if (StringUtil.equalsIgnoreCase(scheme, "None"))
            return;
        if (!StringUtil.equalsIgnoreCase(scheme, "Plain"))
            throw ExceptionFactory.create(MessageFormatter.message("The specified value: [{0}] is not valid for property: [{1}].", scheme, "AuthScheme").build());
        // User is required for Plain. A missing Password becomes empty.
        String user = KafkaSettings.getRequiredString("User", "use AuthScheme=Plain", c);
        String password = StringUtil.orDefault(c.getProperty("Password"), "");
        props.put("security.protocol", "SASL_PLAINTEXT");
        props.put("sasl.mechanism", "PLAIN");
        // User and password pass through StringUtil.escape before joining the JAAS line, where ';'
        // ends the entry.
        props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username="
                + StringUtil.escape(user, true) + " password=" + StringUtil.escape(password, true) + ";");
    }

    // SASL OAUTHBEARER over SASL_PLAINTEXT (as Plain), the token signed by MskIamLoginCallbackHandler
    // with the connection's MskIamTokenProvider, made here so that a missing region fails before
    // any client. The JAAS line names the provider: clients share a login only within a connection.
    public static void applyIamAuthSettings(Properties props, ConnectionContext c) throws CommandException {
        // This comes before any property is set, so a failure here leaves props unchanged.
        MskIamTokenProvider provider = MskIamTokenProvider.getInstance(c);
        props.put("security.protocol", "SASL_PLAINTEXT");
        props.put("sasl.mechanism", "OAUTHBEARER");
        props.put("sasl.jaas.config", "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required provider=\""
                + Integer.toHexString(System.identityHashCode(provider)) + "\";");
        props.put("sasl.login.callback.handler.class", MskIamLoginCallbackHandler.class.getName());
        // Properties holds the connection object itself under this key, not a string.
        props.put(MskIamLoginCallbackHandler.CONNECTION, c);
    }
}
