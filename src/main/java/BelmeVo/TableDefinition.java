package BelmeVo;

/**
 * CREATE TABLE t (column type [NULL | NOT NULL], ...); its columns are ColumnDefs.
 */
public class TableDefinition extends SqlStatement {
    /**
     * Only the name part; catalog, schema and alias are left out.
     */
    public String getName() {
        return table.getName();
    }
}
