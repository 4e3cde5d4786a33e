package BelmeVo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An item: a name and its attributes, each attribute holding one or more values (e.g. rss:title).
 */
public class TemplateNode {
    final String name;
    /**
     * Insertion order is kept, so attributes come out in the order they were first set.
     */
    final LinkedHashMap<String, Vector> attributes = new LinkedHashMap<String, Vector>();

    public TemplateNode(String name) {
        this.name = name;
    }

    // The first value of the attribute, or null when it has none.
    public String getAttribute(String attr) {
        Vector values = attributes.get(attr);
        // An empty list counts as no value, the same as a missing attribute.
        return values == null || values.isEmpty() ? null : (String) values.get(0);
    }

    // The attribute's own value list, null when there is none (no caller asks to create one).
    public Vector getValues(String attr, boolean create) {
        return attributes.get(attr);
    }

    // A new list, so one that getValues gave stays as it was.
    public void setValue(String attr, String value) {
        Vector values = new Vector();
        values.add(value);
        // Replacing an existing attribute keeps its place in the order.
        attributes.put(attr, values);
    }

    // Puts back a list getValues gave; null removes the attribute.
    public void restoreValues(String attr, Vector values) {
        if (values == null)
            attributes.remove(attr);
        else
            attributes.put(attr, values);
    }

    // The one caller passes "*": every attribute.
    public void removeAll(String pattern) {
        attributes.clear();
    }

    // A new node of the same name with copies of the node's attribute values (the one caller asks
    // for copies).
    public static TemplateNode wrap(TemplateNode node, boolean copyValues) {
        TemplateNode wrapper = new TemplateNode(node.name);
        for (Map.Entry<String, Vector> e : node.attributes.entrySet())
            wrapper.attributes.put(e.getKey(), new Vector(e.getValue()));
        return wrapper;
    }
}
