/*
 * Fills indexed placeholders in a pattern, optionally attaches an error code, and yields an
 * ErrorInfo; calls chain as message(), then optionally withCode(), then build().
 */
package BelmeVo;

/**
 * Builds an error message from a pattern with {0}, {1}, ... placeholders; quotes are kept as
 * they are.
 */
public class MessageFormatter {
    private final String text;
    /**
     * Stays 0 unless withCode is called.
     */
    private int code;

    private MessageFormatter(String text) {
        this.text = text;
    }

    public static MessageFormatter message(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder(pattern);
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            String value = String.valueOf(args[i]);
            // The search resumes after the inserted value, so a value containing its own marker,
            // such as "{0}" for {0}, is not replaced again; all other occurrences are filled.
            for (int p = sb.indexOf(mark); p >= 0; p = sb.indexOf(mark, p + value.length()))
                sb.replace(p, p + mark.length(), value);
        }
        return new MessageFormatter(sb.toString());
    }

    public MessageFormatter withCode(int code) {
        this.code = code;
        return this;
    }

    public ErrorInfo build() {
        return new ErrorInfo(code, text);
    }
}
