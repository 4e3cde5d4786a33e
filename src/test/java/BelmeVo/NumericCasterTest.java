package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class NumericCasterTest {
    @Test
    void castsToEachNumericType() throws Exception {
        assertEquals((byte) 12, new NumericCaster(Types.TINYINT).cast("12", null));
        assertEquals((short) 12, new NumericCaster(Types.SMALLINT).cast(12L, null));
        assertEquals(12, new NumericCaster(Types.INTEGER).cast(" 12 ", null));
        assertEquals(12L, new NumericCaster(Types.BIGINT).cast(12.0, null));
        assertEquals(1.5f, new NumericCaster(Types.FLOAT).cast("1.5", null));
        assertEquals(1.5, new NumericCaster(Types.DOUBLE).cast(1.5f, null));
        assertEquals(new BigDecimal("1.25"), new NumericCaster(Types.DECIMAL).cast("1.25", null));
        assertEquals(new BigDecimal("7"), new NumericCaster(Types.NUMERIC).cast(7, null));
    }

    @Test
    void nullStaysNullAndBadValuesGiveTheDefault() throws Exception {
        assertNull(new NumericCaster(Types.INTEGER).cast(null, null));
        assertEquals(0, new NumericCaster(Types.INTEGER).cast("abc", null));
        assertEquals(0.0, new NumericCaster(Types.DOUBLE).cast("abc", null));
        assertNull(new NumericCaster(Types.DECIMAL).cast("abc", null));
    }

    @Test
    void otherTargetTypesAreRejected() {
        CommandException e = assertThrows(CommandException.class,
                () -> new NumericCaster(Types.VARCHAR).cast("1", null));
        assertEquals("NumericValueCast", e.getCode());
        assertTrue(e.getMessage().contains("java.lang.String"));
    }
}
