package BelmeVo;

/**
 * Where a table's rows come from: a whole topic (TopicInfo, depth 0) or an array inside its
 * messages (ArrayLayout, depth 1 and more).
 */
public abstract class ColumnLayout {
    public final String topicName;

    protected ColumnLayout(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Returns the layout the table was built with; no new layout is made.
     */
    public static ColumnLayout fromTable(TableInfo table) {
        return table.layout;
    }

    /**
     * 0 for a whole topic, 1 and more for an array inside its messages.
     */
    public abstract int getDepth();

    // The fields from the value record down to the table's array; none for a topic.
    public int getPathLength() {
        return 0;
    }

    // The topic the table reads from.
    public abstract TopicInfo getRoot();
}
