package BelmeVo;

import java.util.ArrayList;

/**
 * The columns of a statement: Expressions, or ColumnDefs in a CREATE TABLE.
 */
public class ColumnList {
    /**
     * Holds Object because the list has either Expressions or ColumnDefs; callers cast.
     */
    private final ArrayList<Object> items = new ArrayList<Object>();

    public int size() {
        return items.size();
    }

    public Object get(int index) {
        return items.get(index);
    }

    void add(Object item) {
        items.add(item);
    }
}
