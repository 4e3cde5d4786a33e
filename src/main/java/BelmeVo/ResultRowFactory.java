package BelmeVo;

/**
 * Makes the result rows that statements report.
 */
public class ResultRowFactory {
    public static Row create() {
        return new Row();
    }
}
