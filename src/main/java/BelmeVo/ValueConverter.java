/*
 * Every getter passes a null default to toBigDecimal, so null means "did not convert" and the
 * getter substitutes its own default.
 */
package BelmeVo;

import java.math.BigDecimal;

/**
 * Converts a value (a number, a boolean or text) to a numeric type; a value that does not convert
 * gives the default.
 */
class ValueConverter {
    /**
     * Narrowing follows BigDecimal: the fraction is dropped and out-of-range values keep only
     * their low bits. For example, toByte("300", 0) gives 44, and toInt("2.9", 0) gives 2.
     */
    public byte toByte(Object value, byte def) {
        BigDecimal d = toBigDecimal(value, null);
        return d == null ? def : d.byteValue();
    }

    public short toShort(Object value, short def) {
        BigDecimal d = toBigDecimal(value, null);
        return d == null ? def : d.shortValue();
    }

    public int toInt(Object value, int def) {
        BigDecimal d = toBigDecimal(value, null);
        return d == null ? def : d.intValue();
    }

    public long toLong(Object value, long def) {
        BigDecimal d = toBigDecimal(value, null);
        return d == null ? def : d.longValue();
    }

    public float toFloat(Object value, float def) {
        BigDecimal d = toBigDecimal(value, null);
        return d == null ? def : d.floatValue();
    }

    public double toDouble(Object value, double def) {
        BigDecimal d = toBigDecimal(value, null);
        return d == null ? def : d.doubleValue();
    }

    public BigDecimal toBigDecimal(Object value, BigDecimal def) {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        // true becomes 1 and false becomes 0.
        if (value instanceof Boolean)
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        try {
            // Any other value is parsed from its text after trimming, so " 12 " and "1e3" convert.
            // A null value becomes "null" and yields the default, as do "NaN" and "abc".
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
