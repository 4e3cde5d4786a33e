package BelmeVo;

/**
 * The checked error of every command: a code and a message.
 */
public class CommandException extends Exception {
    private final String code;

    public CommandException(String code, String message) {
        super(message);
        this.code = code;
    }

    public CommandException(ErrorInfo info, Throwable cause) {
        super(info.message, cause);
        // The code is kept as text, so both constructors share getCode.
        this.code = String.valueOf(info.code);
    }

    public String getCode() {
        return code;
    }
}
