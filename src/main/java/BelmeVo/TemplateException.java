package BelmeVo;

/**
 * A template error, naming the element and the template line it is on.
 */
public class TemplateException extends CommandException {
    public TemplateException(String name, String message, ElementDef element) {
        // The source is always RSB; the text reads "name at line N: message".
        super(ErrorSource.RSB.name(), name + " at line " + element.line + ": " + message);
    }
}
