package BelmeVo;

/**
 * Makes the result rows that statements report.
 */
public class ResultRowFactory {
    public static ResultRow create() {
        return new ResultRow();
    }
}
