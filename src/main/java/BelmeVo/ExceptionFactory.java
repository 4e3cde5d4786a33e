package BelmeVo;

/**
 * Turns error messages and foreign exceptions into CommandExceptions.
 */
public class ExceptionFactory {
    /**
     * An error built here has no cause.
     */
    public static CommandException create(ErrorInfo info) {
        return new CommandException(info, null);
    }

    public static CommandException fromError(ErrorInfo info, Throwable cause) {
        return new CommandException(info, cause);
    }

    // A CommandException passes through unchanged.
    public static CommandException wrap(Exception ex) {
        if (ex instanceof CommandException)
            return (CommandException) ex;
        // A foreign exception gets code 0 and its message as the text, and is kept as the cause.
        return new CommandException(new ErrorInfo(0, StringUtil.messageOf(ex)), ex);
    }
}
