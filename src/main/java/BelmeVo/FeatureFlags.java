package BelmeVo;

/**
 * Numbered feature switches. The program reads no setting that turns one on, so none is on.
 */
public class FeatureFlags {
    public static boolean isEnabled(int flag) {
        // Every flag number, including unknown ones, reads as off.
        return false;
    }
}
