package BelmeVo;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import java.util.Properties;

/**
 * Utility methods used to get settings from the kafka connection
 */
public class KafkaSettings {
    /**
     * Validates whether TypeDetectionScheme and ValidateRegistryTopics agree with the SchemaRegistryOnly option
     * 
     * @param c ConnectionContext from the connection
     * @param isPrepare whether the calling operation is allowed when SchemaRegistryOnly is enabled
     * @return A boolean indication of whether SchemaRegistryOnly is enabled or not.
     * @throws CommandException if the operation or the related settings do not fit SchemaRegistryOnly=true
     */
    public static boolean validateSchemaRegistryOnly(ConnectionContext c, boolean isPrepare) throws CommandException {
        // if schema registry only is not enabled nothing is required
        if (!StringUtil.toBoolean(c.getProperty("SchemaRegistryOnly"), false))
            return false;

        // the operation is rejected unless the caller allows it
        if (!isPrepare)
            throw ExceptionFactory.create(MessageFormatter.message("Cannot perform this operation when SchemaRegistryOnly=true").build());

        // each item below must be met if SchemaRegistryOnly=true
        if (!SerializationHelper.supportsRegistryOnly(SerializationHelper.parseTypeDetectionScheme(c.getProperty("TypeDetectionScheme"))))
            throw ExceptionFactory.create(MessageFormatter.message("Invalid {0} for SchemaRegistryOnly=true. See the help for a list of required property settings.", "TypeDetectionScheme").build());
        
        // ValidateRegistryTopics=false
        if (StringUtil.toBoolean(c.getProperty("ValidateRegistryTopics"), true))
            throw ExceptionFactory.create(MessageFormatter.message("Invalid {0} for SchemaRegistryOnly=true. See the help for a list of required property settings.", "ValidateRegistryTopics").build());
        
        // Reached only when every SchemaRegistryOnly requirement above holds, so true means the
        // caller may proceed in registry-only mode.
        return true;
    }
    
    
    /**
     * Validates that RegistryArraysAsChildTables is enabled with the correct additional properties
     * 
     * @param c The connection context used to acquire connection properties
     * @return True if RegistryArraysAsChildTables is enabled
     * @throws CommandException if a related setting does not fit RegistryArraysAsChildTables=true
     */
    public static boolean validateRegistryArraysAsChildTables(ConnectionContext c) throws CommandException {
        // Defaults to false, so an unset RegistryArraysAsChildTables skips all of the checks
        // below.
        if (!StringUtil.toBoolean(c.getProperty("RegistryArraysAsChildTables"), false))
            return false;
        
        // Child tables for arrays need the registry schema, so any other detection scheme is
        // rejected.
        if (SerializationHelper.parseTypeDetectionScheme(c.getProperty("TypeDetectionScheme")) != TypeDetectionScheme.SchemaRegistry)
            throw ExceptionFactory.create(MessageFormatter.message("Invalid {0} for RegistryArraysAsChildTables=true. See the help for a list of required property settings.", "TypeDetectionScheme").build());

        // Any schema merging is rejected, so only SchemaMergeMode None is accepted here.
        if (MergeModeHelper.getMergeMode(c) != SchemaMergeMode.None)
            throw ExceptionFactory.create(MessageFormatter.message("Invalid {0} for RegistryArraysAsChildTables=true. See the help for a list of required property settings.", "SchemaMergeMode").build());

        // Defaults to true; only an explicit false for ExposeQueueMetadataColumns fails this
        // check.
        if (!StringUtil.toBoolean(c.getProperty("ExposeQueueMetadataColumns"), true))
            throw ExceptionFactory.create(MessageFormatter.message("Invalid {0} for RegistryArraysAsChildTables=true. See the help for a list of required property settings.", "ExposeQueueMetadataColumns").build());

        return true;
    }
    
    
    /**
     * Builds a Properties object that describes how the {@link KafkaProducer} should be configured. 
     * 
     * @return a {@link Properties} object. 
     * @exception CommandException if the context specifies an unrecognized compression type. 
     */
    public static Properties buildProducerProperties(ConnectionContext c) throws CommandException
    {
        // connect options 
        String sBootstrapServers = getRequiredString("BootstrapServers", "connect", c);

        // Default batch size is 16 * 1024 = 16384 bytes when MaximumBatchSize is unset.
        int iMaxBatchSize = StringUtil.toInt(c.getProperty("MaximumBatchSize"), 16 * 1024);
        boolean fEnableIdempotence = StringUtil.toBoolean(c.getProperty("EnableIdempotence"), false);
        // Lower-cased before validation, so "GZIP" passes and is sent to the producer as "gzip".
        String sCompressionType = StringUtil.orDefault(c.getProperty("CompressionType"), "none").toLowerCase();
        // Clamped to at least 1 second, so a zero or negative ReadDuration still gives a positive
        // request timeout.
        int iReadDuration = Math.max(c.getInt("ReadDuration", 30), 1);

        // validate Compression Type    
        if (!(sCompressionType.equals("none") ||
            sCompressionType.equals("gzip") ||
            sCompressionType.equals("snappy") ||
            sCompressionType.equals("lz4")))
            throw ExceptionFactory.create(MessageFormatter.message("The specified value: [{0}] is not valid for property: [{1}].", sCompressionType, "CompressionType").build());

        // set up the property object for the topic's default config
        Properties dynamicTopicsConfig = new Properties();
        // Nested topic defaults, handed to the producer under default.topic.config below.
        dynamicTopicsConfig.put("message.timeout.ms", 5000);

        Properties properties = new Properties();

        // set the Bootstrap Servers, which are also Required 
        properties.put("bootstrap.servers", sBootstrapServers);
        // acks=all makes the broker wait for all in-sync replicas before acknowledging a send.
        properties.put("acks", "all");
        properties.put("message.send.max.retries", 10);

        properties.put("linger.ms", 10);
        properties.put("default.topic.config", dynamicTopicsConfig);
        properties.put("batch.size", iMaxBatchSize);
        properties.put("enable.idempotence", fEnableIdempotence);
        properties.put("compression.type", sCompressionType);
        // Seconds to milliseconds, e.g. the default 30 becomes 30000 ms.
        properties.put("request.timeout.ms", iReadDuration * 1000);
        properties.put("retries", 3);
        // Keys and values are passed to the producer as raw byte arrays.
        properties.put("key.serializer", ByteArraySerializer.class);
        properties.put("value.serializer", ByteArraySerializer.class);

        // Security settings are applied last, so they override any overlapping key set above.
        KafkaSecurity.applyClientSettings(properties, c);

        return properties;
    }

    /**
     * Similar to {@link ConnectionContext#getProperty(String)} but will also throw a {@link CommandException} if the returned value is blank.  
     *
     * @param sSetting the name of the connection setting that needs to be retrieved. 
     * @param sOperation the operation requires sSetting to be set in order to register a useful message in the exception. 
     * @return a String representing the value of sSetting. 
     * @exception CommandException if sSetting's value is null or blank.   
     */
    public static String getRequiredString(String sSetting, String sOperation, ConnectionContext c) throws CommandException
    {
        String result = c.getProperty(sSetting); 

        // Empty counts as missing, so the message reads e.g. "BootstrapServers is required in
        // order to connect".
        if (StringUtil.isEmpty(result))
            throw ExceptionFactory.create(MessageFormatter.message("{0} is required in order to {1}", sSetting, sOperation).build());

        return result; 
    }

    /**
     * Determines if the connection properties indicate that messages should be sent in bulk. 
     *
     * @return `true` iff UseBulkMessages is enabled in the connection properties. 
     */
    public static boolean useBulkMessages(ConnectionContext c) {
        return c.getBoolean("UseBulkMessages", false); 
    }


    /**
     * Create an {@link AdminClient} using the supplied configuration properties. 
     *
     * @param adminProps the Properties object to use as a configuration for the created {@link AdminClient}.  
     * @return an {@link AdminClient} initialized with the supplied properties. 
     */
    public static AdminClient createAdminClient(Properties adminProps, ConnectionContext c) throws CommandException {
        // The context class loader is swapped for the client's loader and restored in finally,
        // even when creation throws.
        ClassLoader savedThreadClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(AdminClient.class.getClassLoader());

            String sAuthMech = StringUtil.orDefault(c.getProperty("authscheme"), "");
            
            // The scheme name is compared case-insensitively; an unset scheme becomes "" and takes
            // the general auth path.
            if(StringUtil.equalsIgnoreCase(sAuthMech, "AWSMSKIAM"))
            {
                KafkaSecurity.applyIamAuthSettings(adminProps, c);
            }
            else
            {
                KafkaSecurity.applyAuthSettings(adminProps, c); 
            }        

            return AdminClient.create(adminProps);
        } finally {
            Thread.currentThread().setContextClassLoader(savedThreadClassLoader);
        }
    }
}
