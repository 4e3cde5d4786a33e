package BelmeVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lines up the columns of INSERT ... SELECT: the reader's columns that the SELECT names (all of
 * them for *), each with the table column that the INSERT's column list puts it in, by position,
 * or without a list the one of its own name; null where the table has no such column. The
 * settings and the last flag are part of the callers' form and change nothing here.
 */
public class ColumnMapping {
    public final String[] columnNames;
    public final ColumnMetadata[] columnMetadata;

    public ColumnMapping(RowCursor reader, List<ColumnMetadata> table, List<ColumnSpec> targets, SelectStatement source,
            ConnectionContext settings, boolean nullable) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < source.getColumns().size(); i++) {
            // Every SELECT column must be a ColumnReference, or the cast throws.
            String name = ((ColumnReference) source.getColumns().get(i)).getName();
            // A "*" expands to all the reader's columns, in the reader's order, at its place in
            // the list.
            if (name.equals("*"))
                names.addAll(Arrays.asList(reader.getColumnNames()));
            else
                names.add(name);
        }
        columnNames = names.toArray(new String[0]);
        columnMetadata = new ColumnMetadata[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            // Positions past the target list fall back to the source name. With two targets and
            // three columns, the third column is matched by its own name.
            String target = i < targets.size() ? targets.get(i).getName() : columnNames[i];
            // There is no break, so when two table columns match ignoring case, the last one wins.
            for (ColumnMetadata column : table)
                if (StringUtil.equalsIgnoreCase(column.getName(), target))
                    columnMetadata[i] = column;
        }
    }
}
