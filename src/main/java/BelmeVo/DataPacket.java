package BelmeVo;

/**
 * Signed content that also carries the result of its verification.
 */
public class DataPacket extends PgpSignature {
    private boolean verified;

    public DataPacket(byte[] data) {
        super(data);
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Package-private, so only this package sets it; false until then.
     */
    void setVerified(boolean value) {
        verified = value;
    }
}
