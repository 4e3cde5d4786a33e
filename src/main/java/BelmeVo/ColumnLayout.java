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

    public static ColumnLayout fromTable(TableInfo table) {
        return table.layout;
    }

    public abstract int getDepth();

    // The topic the table reads from.
    public abstract TopicInfo getRoot();
}
