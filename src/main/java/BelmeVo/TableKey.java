package BelmeVo;

import java.util.Locale;

/**
 * The key of a table's cached columns. Table names are matched case-insensitively, so cache keys
 * are normalized to lower case.
 */
public record TableKey(String catalog, String schema, String table) {
    public static TableKey of(String catalog, String schema, String table) {
        return new TableKey(catalog, schema, table);
    }

    public TableKey normalized() {
        // Use this form for cache lookups. of() keeps the case as given, so Orders and orders
        // differ until normalized. Locale.ROOT keeps this independent of the default locale.
        return new TableKey(lower(catalog), lower(schema), lower(table));
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }
}
