package BelmeVo;

/**
 * A literal, or an @name parameter bound to its given value (the name is null for a literal).
 */
public class ValueExpression extends Expression {
    private final String name;
    private final ConstantValue value;

    public ValueExpression(String name, ConstantValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public ConstantValue getConstant() {
        return value;
    }
}
