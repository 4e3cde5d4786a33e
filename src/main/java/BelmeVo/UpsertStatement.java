package BelmeVo;

/**
 * UPSERT INTO t (columns) VALUES (...)[, (...)], or UPSERT INTO t (columns) SELECT ...
 */
public class UpsertStatement extends SqlStatement {
}
