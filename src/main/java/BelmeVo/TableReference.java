package BelmeVo;

/**
 * A table as a statement names it, with an alias and the table joined to it, if any.
 */
public class TableReference {
    private final QualifiedName name;
    /**
     * Null when nothing is joined; a reference holds at most one join.
     */
    private Join join;

    public TableReference(QualifiedName name) {
        this.name = name;
    }

    public QualifiedName getQualifiedName() {
        return name;
    }

    /**
     * The unqualified name; catalog, schema and alias come from getQualifiedName.
     */
    public String getName() {
        return name.getName();
    }

    public boolean isJoin() {
        return join != null;
    }

    public Join getJoin() {
        return join;
    }

    /**
     * Only code in this package attaches a join.
     */
    void setJoin(Join join) {
        this.join = join;
    }

    // kind is the join as written: JOIN, INNER JOIN or LEFT JOIN.
    public static class Join {
        private final String kind;
        private final TableReference table;
        private final Expression condition;

        Join(String kind, TableReference table, Expression condition) {
            this.kind = kind;
            this.table = table;
            this.condition = condition;
        }

        public String getKind() {
            return kind;
        }

        public TableReference getTable() {
            return table;
        }

        public Expression getCondition() {
            return condition;
        }
    }
}
