package BelmeVo;

/**
 * The error of the OpenPGP key ring: a code (PgpUtil.errorMessage) and a message.
 */
public class PgpException extends RuntimeException {
    private final int code;

    public PgpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static String messageOf(PgpException e) {
        // The code in brackets comes first, e.g. "[508] " and then the message.
        return "[" + e.code + "] " + StringUtil.messageOf(e);
    }
}
