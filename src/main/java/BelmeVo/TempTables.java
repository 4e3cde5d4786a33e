package BelmeVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The #TEMP tables of one connection: rows that INSERT INTO name#TEMP keeps for later statements.
 * Names match case-insensitively, with or without the #TEMP suffix.
 */
public class TempTables {
    private final Hashtable<String, String[]> columns = new Hashtable<String, String[]>();
    private final Hashtable<String, List<String[]>> rows = new Hashtable<String, List<String[]>>();

    private static String key(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // A trailing #temp is dropped, so "Orders#TEMP" and "orders" share the key "orders".
        return n.endsWith("#temp") ? n.substring(0, n.length() - 5) : n;
    }

    // Null when no rows were kept under name.
    public RowCursor open(String name) {
        String k = key(name);
        // A table counts as existing once columns has its key.
        return columns.containsKey(k) ? new RowCursor(columns.get(k), rows.get(k)) : null;
    }

    // Appends rows; a later insert's columns are lined up with the table's by name, new ones added.
    public void insert(String name, String[] names, List<String[]> values) {
        String k = key(name);
        List<String[]> kept = rows.computeIfAbsent(k, x -> new ArrayList<String[]>());
        String[] cols = columns.getOrDefault(k, new String[0]);
        int[] at = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // A negative index means the name is new, so it is appended as a column.
            at[i] = new RowCursor(cols, kept).findColumn(names[i]);
            if (at[i] < 0) {
                cols = Arrays.copyOf(cols, cols.length + 1);
                cols[at[i] = cols.length - 1] = names[i];
            }
        }
        columns.put(k, cols);
        for (String[] v : values) {
            // Each kept row is as wide as the columns known after this insert; columns this insert
            // does not name stay null.
            String[] row = new String[cols.length];
            // v[i] pairs with names[i], so every value row needs at least names.length entries.
            for (int i = 0; i < names.length; i++)
                row[at[i]] = v[i];
            kept.add(row);
        }
    }
}
