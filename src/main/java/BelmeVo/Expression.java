package BelmeVo;

/**
 * A parsed SQL expression: a column, a value, a comparison, a list or AND/OR of two.
 */
public abstract class Expression {
    // The value of a literal or bound parameter; null for other expressions.
    public ConstantValue getConstant() {
        return null;
    }
}
