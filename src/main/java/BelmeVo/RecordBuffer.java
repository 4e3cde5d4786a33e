package BelmeVo;

/**
 * A buffer of one part of a record (key or headers).
 */
class RecordBuffer {
}
