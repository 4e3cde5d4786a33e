package BelmeVo;

/**
 * Thrown inside a case to end only that case.
 */
public class CaseExitException extends CommandException {
    public CaseExitException() {
        // It is a CommandException, so a handler for that type catches it too.
        super(ErrorSource.RSB.name(), "case exit");
    }
}
