package BelmeVo;

/**
 * INSERT INTO t (columns) VALUES (...)[, (...)], or INSERT INTO t (columns) SELECT ...
 */
public class InsertStatement extends SqlStatement {
}
