/*
 * Converts a non-null value to the Java number type that matches the java.sql.Types code fixed at
 * construction, passing zero as the converter default, or null for decimals. Null input is
 * returned as null, and any other type code raises a CommandException.
 */
package BelmeVo;

import java.sql.Types;

class NumericCaster implements ValueCaster {
    private ValueConverter converter = new ValueConverter();
    private int targetType;

    public NumericCaster(int targetType) {
        this.targetType = targetType;
    }

    @Override
    public Object cast(Object value, ColumnInfo column) throws Exception {
        if (value == null) {
            return null;
        }
        switch (this.targetType) {
            case Types.TINYINT:
                return converter.toByte(value, (byte) 0);
            case Types.SMALLINT:
                return converter.toShort(value, (short) 0);
            case Types.INTEGER:
                return converter.toInt(value, 0);
            case Types.BIGINT:
                return converter.toLong(value, 0L);
            case Types.FLOAT:
                return converter.toFloat(value, 0.0f);
            case Types.DOUBLE:
                return converter.toDouble(value, 0.0);
            // NUMERIC and DECIMAL share the BigDecimal conversion.
            case Types.NUMERIC:
            case Types.DECIMAL:
                return converter.toBigDecimal(value, null);

            default:
                throw new CommandException("NumericValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
        }
    }
}
