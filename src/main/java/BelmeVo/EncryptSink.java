package BelmeVo;

/**
 * The data to encrypt; the encrypted message is written to the sink's packets.
 */
public class EncryptSink extends PacketStream {
    private final byte[] data;

    public EncryptSink(byte[] data) {
        this.data = data;
    }

    /**
     * This is the array itself, not a copy, so changes made through it show in the sink.
     */
    public byte[] getData() {
        return data;
    }
}
