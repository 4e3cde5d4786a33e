package BelmeVo;

import java.util.Hashtable;
import java.util.Locale;

/**
 * One connection: its settings, read from a "Name=Value;Name=Value" connection string with names
 * matched case-insensitively, and the objects cached for it.
 */
public class ConnectionContext {
    private final Hashtable<String, String> settings = new Hashtable<String, String>();
    private final ObjectCache cache = new ObjectCache();

    public ConnectionContext(String connectionString) {
        for (String part : StringUtil.split(connectionString, true, ';', false, true)) {
            int eq = part.indexOf('=');
            if (eq > 0)
                setProperty(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
    }

    public String getProperty(String name) {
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
}
