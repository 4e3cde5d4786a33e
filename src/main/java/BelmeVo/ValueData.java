package BelmeVo;

/**
 * The value part of a record.
 */
class ValueData extends RecordBuffer {
}
