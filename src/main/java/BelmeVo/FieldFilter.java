/*
 * Rebuilds each column reference from its catalog, schema, name and alias, and keeps the arguments
 * only for table-valued function references. It keeps every column except join parts.
 */
package BelmeVo;

final class FieldFilter implements ColumnFilter {
    @Override
    public QualifiedName transformColumn(QualifiedName column, ReferenceKind kind) {
        if (ReferenceKind.TVF == kind) {
            return QualifiedName.builder(column.getCatalog(), column.getSchema(), column.getName())
                    .withArguments(column.getArguments())
                    .withAlias(column.getAlias()).build();
        } else {
            return QualifiedName.builder(column.getCatalog(), column.getSchema(), column.getName())
                    .withAlias(column.getAlias()).build();
    	}
    }

    @Override
    public boolean keepColumn(QualifiedName column, ReferenceKind kind) {
        // A null kind also counts as "not a join part", so only ReferenceKind.JoinPart is dropped.
        if (kind != ReferenceKind.JoinPart) {
            return true;
        }
        return false;
    }

    @Override
    public boolean acceptAll(QualifiedName column, ReferenceKind kind) {
        return true;
    }
}
