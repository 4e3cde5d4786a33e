package BelmeVo;

/**
 * Rendering settings. useAsync writes print output as UTF-8 instead of the platform's charset;
 * wrapItems makes push send a copy of the item and clear the original.
 */
public class TemplateOptions {
    /**
     * Static, so it is one setting for every render in the process, unlike wrapItems.
     */
    static boolean useAsync = false;

    boolean wrapItems = false;
}
