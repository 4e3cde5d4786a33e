package BelmeVo;

/**
 * One message read from a topic: key and value bytes (either may be null) and where it was read.
 */
public class KafkaMessage {
    /**
     * The arrays are stored as given. A null key or value stays null.
     */
    public final byte[] key;
    public final byte[] value;
    public final int partition;
    public final long offset;
    public final long timestamp;

    public KafkaMessage(byte[] key, byte[] value, int partition, long offset, long timestamp) {
        this.key = key;
        this.value = value;
        this.partition = partition;
        this.offset = offset;
        this.timestamp = timestamp;
    }
}
