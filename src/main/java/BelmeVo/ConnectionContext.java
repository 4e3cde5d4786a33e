package BelmeVo;

import org.apache.kafka.clients.admin.AdminClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

/**
 * One connection: its settings, read from a "Name=Value;Name=Value" connection string with names
 * matched case-insensitively, the objects cached for it, its metadata cache, job logger and
 * schema registry client, and its tables.
 */
public class ConnectionContext {
    private final Hashtable<String, String> settings = new Hashtable<String, String>();
    private final ObjectCache cache = new ObjectCache();
    private final TempTables tempTables = new TempTables();
    private final MetadataCache metadata = new MetadataCache();
    private JobLogger jobLogger;
    private SchemaRegistryClient registry;

    public ConnectionContext(String connectionString) {
        // Only the first '=' splits, so "Password=a=b" gives "a=b". Parts with no '=', or starting
        // with '=', are skipped. A later duplicate replaces an earlier one.
        for (String part : StringUtil.split(connectionString, true, ';', false, true)) {
            int eq = part.indexOf('=');
            if (eq > 0)
                setProperty(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
    }

    public String getProperty(String name) {
        // Names are lower-cased in the root locale, so lookups ignore case and do not depend on
        // the default locale's rules.
        return settings.get(name.toLowerCase(Locale.ROOT));
    }

    // A null value removes the setting.
    public void setProperty(String name, String value) {
        if (value == null)
            settings.remove(name.toLowerCase(Locale.ROOT));
        else
            settings.put(name.toLowerCase(Locale.ROOT), value);
    }

    public boolean getBoolean(String name, boolean def) {
        return StringUtil.toBoolean(getProperty(name), def);
    }

    public int getInt(String name, int def) {
        return StringUtil.toInt(getProperty(name), def);
    }

    public ObjectCache getCache() {
        return cache;
    }

    public TempTables getTempTables() {
        return tempTables;
    }

    public MetadataCache getMetadataCache() {
        return metadata;
    }

    // Kafka has no catalogs or schemas; every table is in this one.
    public String getCatalog() {
        return "Kafka";
    }

    public String getSchema() {
        return "Kafka";
    }

    // Null when no Logfile is set.
    public synchronized JobLogger getJobLogger() {
        // Created once, on the first call after a Logfile is set; Verbosity defaults to 1.
        if (jobLogger == null && !StringUtil.isEmpty(getProperty("Logfile")))
            jobLogger = new JobLogger(getProperty("Logfile"), getInt("Verbosity", 1));
        return jobLogger;
    }

    public synchronized SchemaRegistryClient getRegistry() throws CommandException {
        // Made once and then reused; the method is synchronized so concurrent callers share one
        // client.
        if (registry == null)
            registry = new SchemaRegistryClient(KafkaSettings.getRequiredString("RegistryUrl", "use the schema registry", this), getJobLogger());
        return registry;
    }

    /**
     * The tables named table (any case), or all tables when table is null. The listing is read
     * once and cached until CREATE TABLE drops it.
     */
    public TableInfo[] getTables(String catalog, String schema, String table) throws CommandException {
        ArrayList<TableInfo> found = new ArrayList<TableInfo>();
        // A null catalog or schema matches; any other name than "Kafka" has no tables.
        if ((catalog != null && !catalog.equalsIgnoreCase(getCatalog())) || (schema != null && !schema.equalsIgnoreCase(getSchema())))
            return new TableInfo[0];
        // One cache entry holds every table of the connection; the table filter is applied after
        // the lookup.
        SchemaKey key = new SchemaKey(getCatalog(), getSchema(), null);
        TableInfo[] all = metadata.getTables(key);
        if (all == null) {
            all = listTables();
            metadata.putTables(key, all);
        }
        for (TableInfo t : all)
            if (table == null || t.getName().equalsIgnoreCase(table))
                found.add(t);
        return found.toArray(new TableInfo[0]);
    }

    /**
     * The topics, or with SchemaRegistryOnly=true the topics the registry has subjects for; under
     * the registry schemes each with its key and value subjects, and with
     * RegistryArraysAsChildTables=true followed by the child tables of its value schema's arrays.
     */
    private TableInfo[] listTables() throws CommandException {
        boolean registryOnly = getBoolean("SchemaRegistryOnly", false);
        // The registry is read when SchemaRegistryOnly is set or the type detection scheme
        // supports it. Otherwise subjects stay empty and no schemas are attached.
        boolean useRegistry = registryOnly
                || SerializationHelper.supportsRegistryOnly(SerializationHelper.parseTypeDetectionScheme(getProperty("TypeDetectionScheme")));
        ArrayList<String> subjects = useRegistry ? getRegistry().getSubjects() : new ArrayList<String>();
        // Sorted and without duplicates, so a topic with both key and value subjects is listed
        // once, and tables come in name order.
        TreeSet<String> topics = new TreeSet<String>();
        if (registryOnly) {
            for (String subject : subjects)
                if (subject.endsWith("-value") || subject.endsWith("-key"))
                    topics.add(subject.substring(0, subject.lastIndexOf('-')));
        } else {
            // The admin client is closed whether the listing succeeds or fails.
            try (AdminClient admin = KafkaSettings.createAdminClient(KafkaSettings.buildProducerProperties(this), this)) {
                topics.addAll(admin.listTopics().names().get());
            } catch (InterruptedException | ExecutionException ex) {
                // An interrupt or a failed request is wrapped into the command's checked error.
                throw ExceptionFactory.wrap(ex);
            }
        }
        ArrayList<TableInfo> tables = new ArrayList<TableInfo>();
        for (String name : topics) {
            TopicInfo topic = new TopicInfo(name);
            // Every topic takes the same connection-wide MessageKeyType setting.
            topic.binary = SerializationHelper.parseFormat(getProperty("MessageKeyType")) == SerializationFormat.BINARY;
            if (subjects.contains(name + "-value"))
                topic.valueSchema = new SchemaReference(name + "-value");
            if (subjects.contains(name + "-key"))
                topic.keySchema = new SchemaReference(name + "-key");
            tables.add(new TableInfo(name, topic));
            // Child tables are added right after their topic's table, built from the latest value
            // schema.
            if (topic.valueSchema != null && getBoolean("RegistryArraysAsChildTables", false))
                ColumnBuilder.addChildTables(tables, topic, name, name,
                        SerializationHelper.parseAvro(getRegistry().getLatest(topic.valueSchema.subject).schema), new ArrayList<String>(), 0);
        }
        return tables.toArray(new TableInfo[0]);
    }
}
