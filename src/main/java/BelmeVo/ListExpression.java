package BelmeVo;

/**
 * The parenthesized list on the right of IN.
 */
public class ListExpression extends Expression {
    /**
     * Items in the order written; the array passed in is stored itself, not copied.
     */
    private final Expression[] items;

    public ListExpression(Expression[] items) {
        this.items = items;
    }

    public Expression[] getItems() {
        return items;
    }
}
