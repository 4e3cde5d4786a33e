package BelmeVo;

/**
 * UPDATE t SET column = value, ... [WHERE ...], or UPDATE t (columns) SELECT ...
 */
public class UpdateStatement extends SqlStatement {
}
