package BelmeVo;

/**
 * The text an element reports for a failure it wraps.
 */
public class ExceptionText {
    /**
     * The same text StringUtil.messageOf gives, so element failures read like other wrapped
     * errors.
     */
    public static String describe(Exception e) {
        return StringUtil.messageOf(e);
    }
}
