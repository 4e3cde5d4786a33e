package BelmeVo;

/**
 * DELETE FROM t [WHERE ...], or DELETE FROM t SELECT ...
 */
public class DeleteStatement extends SqlStatement {
}
