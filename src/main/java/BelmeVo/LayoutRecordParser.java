package BelmeVo;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

/**
 * With a child table's layout, the rows are the items of the array its path leads to, each with
 * its ArrayIndex and, below the first array, the index of its parent item as ParentIndex.
 */
public abstract class LayoutRecordParser extends AggregateRecordParser {
    private ArrayLayout layout;

    protected LayoutRecordParser(CommandContext context, ColumnSpec column, SerializationFormat format, String charset) {
        super(context, column, format, charset);
    }

    public void setLayout(ColumnLayout layout) {
        // Only an ArrayLayout is accepted; any other ColumnLayout fails the cast here.
        this.layout = (ArrayLayout) layout;
    }

    @Override
    protected void addValue(Object value) throws JsonProcessingException {
        if (layout == null)
            super.addValue(value);
        else
            addItems(value, 0, -1);
    }

    private void addItems(Object record, int step, int parentIndex) throws JsonProcessingException {
        // A record that is not a map, or that lacks the step's name, yields no rows below it.
        Object value = (record instanceof Map) ? ((Map<?, ?>) record).get(layout.path[step]) : null;
        boolean last = (step == layout.path.length - 1);
        if (value instanceof List) {
            List<?> items = (List<?>) value;
            for (int i = 0; i < items.size(); i++) {
                if (!last) {
                    // This level's index becomes the parent index one level down. Example: for the
                    // path orders/lines, lines[i] of orders[j] gets ArrayIndex i and ParentIndex
                    // j.
                    addItems(items.get(i), step + 1, i);
                    continue;
                }
                Row row = toRow(items.get(i));
                row.set("ArrayIndex", i);
                // Set only from depth 2 on. With no array before the last step, parentIndex is
                // still -1.
                if (layout.getDepth() >= 2)
                    row.set("ParentIndex", parentIndex);
                rows.add(row);
            }
        } else if (!last) {
            // A step that is not an array is passed through, keeping the parent index of the
            // nearest array above it.
            addItems(value, step + 1, parentIndex);
        }
    }
}
