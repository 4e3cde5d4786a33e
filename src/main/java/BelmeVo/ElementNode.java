package BelmeVo;

/**
 * A template element's handler: what runs when the template renders.
 */
public interface ElementNode {
    /**
     * Any failure must leave as a CommandException; no other checked exception can.
     */
    void execute(RenderContext context) throws CommandException;
}
