package BelmeVo;

/**
 * Signed content: the data and the packets of its detached signature, written when it is signed.
 */
public class PgpSignature {
    private final byte[] data;

    private final PacketStream packets = new PacketStream();

    public PgpSignature(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public PacketStream getPackets() {
        return packets;
    }
}
