package BelmeVo;

/**
 * Wraps a failure as a CommandException whose code names its source.
 */
public class ErrorTranslator {
    public static CommandException wrap(Exception e, ErrorSource source) {
        // An error that is already a CommandException keeps its own code rather than taking the
        // source's.
        if (e instanceof CommandException)
            return (CommandException) e;
        return new CommandException(source.name(), StringUtil.messageOf(e));
    }
}
