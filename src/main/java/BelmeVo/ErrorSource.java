package BelmeVo;

/**
 * Where a wrapped error came from.
 */
public enum ErrorSource {
    /**
     * ErrorTranslator uses the constant's name as the error code, so renaming it changes the code
     * callers see.
     */
    RSB
}
