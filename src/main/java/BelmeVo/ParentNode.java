package BelmeVo;

/**
 * An element that is shown each of its children once all handlers are built, and keeps the ones
 * it runs itself (such as a select's default).
 */
public interface ParentNode {
    /**
     * Called once for each child, after all handlers are built.
     */
    void setChildHandler(ElementDef child);
}
