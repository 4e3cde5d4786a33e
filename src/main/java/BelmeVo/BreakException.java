package BelmeVo;

/**
 * Thrown inside a select to end the whole select.
 */
public class BreakException extends CommandException {
    public BreakException() {
        // The source is the same as for CaseExitException; only the class tells them apart.
        super(ErrorSource.RSB.name(), "break");
    }
}
