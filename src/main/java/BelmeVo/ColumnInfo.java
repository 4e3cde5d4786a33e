package BelmeVo;

/**
 * The column a value is cast for.
 */
interface ColumnInfo {
}
