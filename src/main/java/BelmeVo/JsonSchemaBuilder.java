/*
 * Fills one JSON object tree from path and value pairs and renders it as text. put walks the path
 * one step at a time from the root, reusing objects and arrays that earlier calls made and
 * creating missing ones, so calls can come in any order. toString serialises the tree, indented
 * unless setPretty(false) was called.
 */
package BelmeVo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builds a JSON document from values put at paths such as /json/fields[0]/type[1], where /json is
 * the document and [n] an array index; objects and arrays on the way are made as needed.
 */
public class JsonSchemaBuilder {
    private final ObjectNode root = JsonNodeFactory.instance.objectNode();
    private boolean pretty = true;

    public void setPretty(boolean pretty) {
        this.pretty = pretty;
    }

    public void put(String path, String value, JsonValueType type) {
        // Strips the leading /json/, so /json/fields[0]/type gives the steps fields[0] and type.
        String[] steps = path.substring("/json/".length()).split("/");
        ObjectNode node = root;
        for (int i = 0; i < steps.length; i++) {
            boolean last = (i == steps.length - 1);
            String name = steps[i];
            int open = name.indexOf('[');
            if (open < 0) {
                if (last)
                    node.put(name, value);
                else
                    node = node.has(name) ? (ObjectNode) node.get(name) : node.putObject(name);
                continue;
            }
            // For the step fields[2] this gives index 2 and name fields; the step must end with
            // ']'.
            int index = Integer.parseInt(name.substring(open + 1, name.length() - 1));
            name = name.substring(0, open);
            ArrayNode array = node.has(name) ? (ArrayNode) node.get(name) : node.putArray(name);
            // Pads the array with nulls until the index exists: index 2 of an empty array adds
            // three nulls.
            while (array.size() <= index)
                array.addNull();
            if (last) {
                array.set(index, JsonNodeFactory.instance.textNode(value));
            } else {
                JsonNode item = array.get(index);
                // A null placeholder or a text value at that index is replaced by a new empty
                // object.
                if (!item.isObject())
                    array.set(index, item = JsonNodeFactory.instance.objectNode());
                node = (ObjectNode) item;
            }
        }
    }

    public String toString() {
        return pretty ? root.toPrettyString() : root.toString();
    }
}
