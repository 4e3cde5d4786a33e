package BelmeVo;

/**
 * How a column reference appears in a statement.
 */
enum ReferenceKind {
    Column, TVF, JoinPart
}
