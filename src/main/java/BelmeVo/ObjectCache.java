package BelmeVo;

import java.util.Hashtable;

/**
 * Objects kept for the life of a connection, by name.
 */
public class ObjectCache {
    private final Hashtable<String, Object> items = new Hashtable<String, Object>();

    public Object get(String name) {
        return items.get(name);
    }

    public void put(String name, Object value) {
        items.put(name, value);
    }

    public void remove(String name) {
        items.remove(name);
    }
}
