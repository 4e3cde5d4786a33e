package BelmeVo;

/**
 * Casts a value to the type of a column.
 */
interface ValueCaster {
    /**
     * Declared to throw any Exception, so callers must handle a failed cast.
     */
    Object cast(Object value, ColumnInfo column) throws Exception;
}
