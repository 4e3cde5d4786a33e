package BelmeVo;

/**
 * Numbered switches, turned on by listing their numbers in the system property belmevo.features
 * (e.g. -Dbelmevo.features=40,41).
 */
public class FeatureFlags {
    public static boolean isEnabled(int flag) {
        for (String s : StringUtil.split(System.getProperty("belmevo.features", ""), true, ',', false, true))
            if (StringUtil.toInt(s, -1) == flag)
                return true;
        return false;
    }
}
