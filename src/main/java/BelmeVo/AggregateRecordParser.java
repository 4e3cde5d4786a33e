package BelmeVo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Rows from a decoded value of maps, lists and plain values: a record gives a column per field,
 * nested records dotted names (addr.city) unless an aggregate keeps them whole, and arrays JSON
 * text; with RegistryArraysAsChildTables arrays are left to their child tables.
 */
public abstract class AggregateRecordParser extends RecordParser {
    protected static final ObjectMapper JSON = new ObjectMapper();
    // JSON paths (/json/addr) of the columns that hold a part of the value whole, to their names.
    private Hashtable<String, String> aggregates = new Hashtable<String, String>();
    private final boolean childTables;

    protected AggregateRecordParser(CommandContext context, ColumnSpec column, SerializationFormat format, String charset) {
        super(context, column, format, charset);
        this.childTables = connection().getBoolean("RegistryArraysAsChildTables", false);
    }

    public void setAggregates(Hashtable<String, String> aggregates) {
        this.aggregates = aggregates;
    }

    // The rows of one decoded value: each item of a bulk message's array, or the value itself.
    protected void addValue(Object value) throws JsonProcessingException {
        // Only with bulk messages does a top-level array split into rows. Otherwise it is one row
        // holding the array as JSON text.
        if (bulkMessages && value instanceof List) {
            for (Object item : (List<?>) value)
                rows.add(toRow(item));
        } else {
            rows.add(toRow(value));
        }
    }

    protected Row toRow(Object value) throws JsonProcessingException {
        Row row = new Row();
        // A whole-value column, or a value that is not a record, fills the single column: a number
        // as it is, a list as JSON text.
        if (wholeValue || !(value instanceof Map))
            row.set(wholeName(), plain(value));
        else
            flatten(row, (Map<?, ?>) value, null);
        return row;
    }

    private void flatten(Row row, Map<?, ?> record, String prefix) throws JsonProcessingException {
        for (Map.Entry<?, ?> field : record.entrySet()) {
            String name = (prefix == null) ? field.getKey().toString() : prefix + "." + field.getKey();
            // Aggregates are keyed by path, so "addr.city" is looked up as "/json/addr/city".
            String aggregate = aggregates.get("/json/" + name.replace('.', '/'));
            Object value = field.getValue();
            // A nested record claimed by an aggregate is not flattened; it is written whole as
            // JSON under the aggregate's name.
            if (value instanceof Map && aggregate == null)
                flatten(row, (Map<?, ?>) value, name);
            else if (!(value instanceof List && childTables))
                row.set(StringUtil.orDefault(aggregate, name), plain(value));
        }
    }

    // Records and arrays as JSON text, other values as they are.
    private static Object plain(Object value) throws JsonProcessingException {
        return (value instanceof Map || value instanceof List) ? JSON.writeValueAsString(value) : value;
    }
}
