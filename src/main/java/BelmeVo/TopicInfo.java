package BelmeVo;

/**
 * A topic as a table, with the registry subjects of its key and value when they are registered
 * (null otherwise).
 */
public class TopicInfo extends ColumnLayout {
    public SchemaReference keySchema;
    public SchemaReference valueSchema;
    // The message key is binary (MessageKeyType=BINARY).
    public boolean binary;

    public TopicInfo(String topicName) {
        super(topicName);
    }

    /**
     * A topic is the top of its table tree: depth 0, and its own root.
     */
    public int getDepth() {
        return 0;
    }

    public TopicInfo getRoot() {
        return this;
    }
}
