package BelmeVo;

/**
 * A child table made from an array of the topic's value schema. path names the fields from the
 * value record down to the array; depth counts the arrays on that path, this one included.
 */
public class ArrayLayout extends ColumnLayout {
    private final TopicInfo root;
    public final String parentName;
    public final String[] path;
    private final int depth;

    public ArrayLayout(TopicInfo root, String parentName, String[] path, int depth) {
        super(root.topicName);
        this.root = root;
        this.parentName = parentName;
        this.path = path;
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public int getPathLength() {
        // This counts the fields from the value record to the array: {"order", "items"} gives 2,
        // while depth is 1 if only items is an array.
        return path.length;
    }

    public TopicInfo getRoot() {
        return root;
    }
}
