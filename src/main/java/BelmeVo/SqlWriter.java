/*
 * Turns parsed statements, table references and expressions back into SQL text. writeStatement
 * drives the rest: for a SELECT it joins the output of writeColumns, writeTable, writeCriteria,
 * writeGroupBy, writeOrderBy and writeExpression, and for the other kinds it writes a header and
 * then calls itself on the nested SELECT. The part writers give "" for a null or empty part, so
 * clause can leave out the keyword. The only state is the options object, whose resolve-values
 * flag decides whether named constants are printed as @name or as their literal value.
 */
package BelmeVo;

import java.util.List;

/**
 * Writes parsed statements and their parts back as SQL. Names are bracketed only where they
 * need it; an absent part is written as "".
 */
public class SqlWriter {
    /**
     * Read on each writeExpression call, so a change made through getOptions applies to the next
     * write.
     */
    private WriterOptions options = new WriterOptions();

    public static SqlWriter create() {
        return new SqlWriter();
    }

    // A new writer with a copy of these options.
    public SqlWriter derive() {
        // Only the resolve-values flag is carried over, into the new writer's own WriterOptions,
        // so later changes to either writer's options do not reach the other.
        SqlWriter writer = new SqlWriter();
        writer.options.setResolveValues(options.isResolveValues());
        return writer;
    }

    public WriterOptions getOptions() {
        return options;
    }

    public void setOptions(WriterOptions options) {
        this.options = options;
    }

    public String writeColumns(ColumnList columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : "");
            // A ColumnDef is written as a definition, so name id, type int and nullable false give
            // "id int NOT NULL"; any other entry is written as an expression.
            if (columns.get(i) instanceof ColumnDef) {
                ColumnDef def = (ColumnDef) columns.get(i);
                sb.append(name(def.name)).append(' ').append(def.dataType).append(def.nullable ? "" : " NOT NULL");
            } else {
                sb.append(writeExpression((Expression) columns.get(i)));
            }
        }
        return sb.toString();
    }

    public String writeTable(TableReference table) {
        if (null == table)
            return "";
        QualifiedName qn = table.getQualifiedName();
        StringBuilder sb = new StringBuilder();
        // Null parts are skipped and a dot goes only after a part already written, so a null
        // catalog with schema s and name t gives "s.t".
        for (String part : new String[] {qn.getCatalog(), qn.getSchema(), qn.getName()})
            if (part != null)
                sb.append(sb.length() > 0 ? "." : "").append(name(part));
        return null == qn.getAlias() ? sb.toString() : sb + " AS " + name(qn.getAlias());
    }

    public String writeCriteria(Expression criteria) {
        return writeExpression(criteria);
    }

    public String writeOrderBy(List<SelectStatement.OrderItem> orderBy) {
        StringBuilder sb = new StringBuilder();
        for (SelectStatement.OrderItem item : orderBy)
            sb.append(sb.length() > 0 ? ", " : "").append(writeExpression(item.expression)).append(item.descending ? " DESC" : "");
        return sb.toString();
    }

    public String writeGroupBy(ColumnList groupBy) {
        return writeColumns(groupBy);
    }

    public String writeExpression(Expression e) {
        if (null == e)
            return "";
        if (e instanceof LogicalExpression) {
            LogicalExpression l = (LogicalExpression) e;
            return side(l.getLeft(), l.getOperator()) + " " + l.getOperator().name().toUpperCase() + " " + side(l.getRight(), l.getOperator());
        }
        if (e instanceof ComparisonExpression) {
            ComparisonExpression c = (ComparisonExpression) e;
            return writeExpression(c.getLeft()) + " " + c.getOperator().symbol + " " + writeExpression(c.getRight());
        }
        if (e instanceof ListExpression)
            return list(((ListExpression) e).getItems());
        if (e instanceof ColumnReference) {
            ColumnReference c = (ColumnReference) e;
            return (null == c.getTable() ? "" : name(c.getTable()) + ".") + name(c.getName());
        }
        // Anything not matched above is handled as a constant.
        ConstantValue value = (ConstantValue) e;
        // A named value prints as @name unless resolve-values is on, in which case it is written
        // as the literal below.
        if (value.name != null && !options.isResolveValues())
            return "@" + value.name;
        switch (value.getType()) {
            case NULL:
                return "NULL";
            case NUMBER:
            case BOOLEAN:
                return value.getString(null);
            default:
                // Other types are quoted with each single quote doubled, so it's becomes 'it''s'.
                return "'" + value.getString("").replace("'", "''") + "'";
        }
    }

    // A SELECT, or the SELECT form of INSERT, UPDATE, UPSERT or DELETE.
    public String writeStatement(SqlStatement s) {
        StringBuilder sb = new StringBuilder();
        if (s instanceof SelectStatement) {
            SelectStatement q = (SelectStatement) s;
            sb.append("SELECT ").append(writeColumns(q.columns)).append(" FROM ").append(writeTable(q.table));
            // Only one join on the FROM table is written, as kind, table and ON condition.
            if (q.table.isJoin()) {
                TableReference.Join join = q.table.getJoin();
                sb.append(' ').append(join.getKind()).append(' ').append(writeTable(join.getTable()))
                        .append(" ON ").append(writeExpression(join.getCondition()));
            }
            // Each clause appears only when its text is non-empty, so a query with no criteria or
            // limits ends after FROM.
            clause(sb, " WHERE ", writeCriteria(q.criteria));
            clause(sb, " GROUP BY ", writeGroupBy(q.groupBy));
            clause(sb, " ORDER BY ", writeOrderBy(q.orderBy));
            clause(sb, " LIMIT ", writeExpression(q.limit));
            clause(sb, " OFFSET ", writeExpression(q.offset));
            return sb.toString();
        }
        // DELETE has no column list; the other kinds write "target (columns)". Each then writes
        // its nested SELECT by recursion, e.g. INSERT INTO t (a, b) SELECT a, b FROM s.
        if (s instanceof DeleteStatement)
            sb.append("DELETE FROM ").append(writeTable(s.table));
        else
            sb.append(s instanceof InsertStatement ? "INSERT INTO " : s instanceof UpsertStatement ? "UPSERT INTO " : "UPDATE ")
                    .append(writeTable(s.table)).append(" (").append(writeColumns(s.columns)).append(")");
        return sb.append(' ').append(writeStatement(s.select)).toString();
    }

    private String list(Expression[] items) {
        StringBuilder sb = new StringBuilder();
        for (Expression item : items)
            sb.append(sb.length() > 0 ? ", " : "").append(writeExpression(item));
        return "(" + sb + ")";
    }

    private static void clause(StringBuilder sb, String keyword, String text) {
        if (!text.isEmpty())
            sb.append(keyword).append(text);
    }

    // AND binds tighter than OR, so only an OR under an AND is parenthesized.
    private String side(Expression e, LogicalOperator parent) {
        String text = writeExpression(e);
        boolean or = e instanceof LogicalExpression && ((LogicalExpression) e).getOperator() == LogicalOperator.Or;
        // And(Or(x, y), z) gives "(x OR y) AND z", while Or(And(x, y), z) stays "x AND y OR z".
        return or && parent == LogicalOperator.And ? "(" + text + ")" : text;
    }

    private static String name(String name) {
        // A plain identifier or * stays as written unless its upper-cased form is reserved;
        // anything else is bracketed with ] doubled, so a]b becomes [a]]b] and "order" becomes
        // [order] when ORDER is reserved.
        if (name.matches("\\*|[A-Za-z_][A-Za-z0-9_#$]*") && !SqlParser.RESERVED.contains(name.toUpperCase()))
            return name;
        return "[" + name.replace("]", "]]") + "]";
    }
}
