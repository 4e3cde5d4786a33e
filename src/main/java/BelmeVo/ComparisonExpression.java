package BelmeVo;

/**
 * left operator right; for IN the right side is a ListExpression, for IS [NOT] it is NULL.
 */
public class ComparisonExpression extends Expression {
    private final Expression left;
    private final ComparisonOperator operator;
    private final Expression right;

    /**
     * Nothing is checked here; the right side need not suit the operator.
     */
    public ComparisonExpression(Expression left, ComparisonOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }
}
