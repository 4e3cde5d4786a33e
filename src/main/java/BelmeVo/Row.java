package BelmeVo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One result row: values by column name, in the order the columns were first set. modified is
 * kept for the row's owner; setting values does not change it.
 */
public class Row {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    private boolean modified;

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public ArrayList<String> getNames() {
        return new ArrayList<String>(values.keySet());
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
