package BelmeVo;

/**
 * A literal, or an @name parameter bound to its given value (name is null for a literal), with
 * its type.
 */
public class ConstantValue extends Expression {
    private final ValueType type;
    private final Object value;
    String name;

    public ConstantValue(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    // The type a parameter value takes from its Java class.
    public static ConstantValue of(Object value) {
        // Integer and BigDecimal both give NUMBER; other classes, such as Date, give UNKNOWN.
        ValueType type = null == value ? ValueType.NULL
                : value instanceof String ? ValueType.STRING
                : value instanceof Number ? ValueType.NUMBER
                : value instanceof Boolean ? ValueType.BOOLEAN
                : ValueType.UNKNOWN;
        return new ConstantValue(type, value);
    }

    @Override
    public ConstantValue getConstant() {
        return this;
    }

    public ValueType getType() {
        return type;
    }

    // Lenient: NULL, or text that is not a whole number, gives def.
    public int toInt(int def) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        return null == value ? def : StringUtil.toInt(value.toString(), def);
    }

    public String getString(String def) {
        // Any non-null value gives its toString; the number 42 gives "42".
        return null == value ? def : value.toString();
    }
}
