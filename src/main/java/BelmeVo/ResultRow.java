package BelmeVo;

import java.util.LinkedHashMap;

/**
 * One result row of a statement: named text values in the order they were set.
 */
public class ResultRow extends LinkedHashMap<String, String> {
    public void set(String name, String value) {
        put(name, value);
    }
}
