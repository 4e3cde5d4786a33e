package BelmeVo;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The context of one statement: its attributes, its parameters, and the rows it produces, each a
 * map of field names to values in the order they were set.
 */
public class ExecutionContext implements CommandContext {
    private final HashMap<String, Object> attributes = new HashMap<String, Object>();
    private final HashMap<String, String> parameters = new HashMap<String, String>();
    private final ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
    /**
     * The row being built. pushRow hands this map to rows and starts a new one, so no map is
     * shared between two rows.
     */
    private LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
    private final Session session = new Session();
    /**
     * The row last made by newRow. commitRow reads it, so newRow must come first.
     */
    private Row row;

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setField(String name, String value) {
        fields.put(name, value);
    }

    // A field set for one row does not carry over to the next.
    public void pushRow() {
        rows.add(fields);
        fields = new LinkedHashMap<String, String>();
    }

    /**
     * The list itself, not a copy; rows pushed later appear in it.
     */
    public ArrayList<LinkedHashMap<String, String>> getRows() {
        return rows;
    }

    public Row newRow() {
        row = new Row();
        return row;
    }

    // The row's values become fields as text, bytes in base64.
    public void commitRow() {
        for (String name : row.getNames()) {
            Object value = row.get(name);
            // A null value stays a null field. Example: the bytes {1, 2, 3} become "AQID".
            setField(name, (value instanceof byte[]) ? Base64.getEncoder().encodeToString((byte[]) value) : (value == null) ? null : value.toString());
        }
        // Fields set with setField before commitRow land in the same row.
        pushRow();
    }

    public Session getSession() {
        return session;
    }
}
