package BelmeVo;

/**
 * Decides which column references stay and how they are rewritten.
 */
interface ColumnFilter {
    /**
     * Gives the name that a kept reference is rewritten to.
     */
    QualifiedName transformColumn(QualifiedName column, ReferenceKind kind);

    boolean keepColumn(QualifiedName column, ReferenceKind kind);

    boolean acceptAll(QualifiedName column, ReferenceKind kind);
}
