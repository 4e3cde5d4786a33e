package BelmeVo;

/**
 * How SqlWriter writes: resolveValues writes parameters as their values instead of @name.
 */
public class WriterOptions {
    private boolean resolveValues;

    public boolean isResolveValues() {
        return resolveValues;
    }

    public void setResolveValues(boolean resolveValues) {
        this.resolveValues = resolveValues;
    }
}
