/*
 * Exposes parts of a parsed SQL statement as named string properties in the "_query" namespace.
 * getValues resolves one name through resolveProperty, which writes the requested piece of the
 * statement back out as SQL text with an SqlWriter, and wraps the result in a one-element Vector.
 * Names match case-insensitively. Unknown names, and statements without the requested part,
 * resolve to "". Any failure is rethrown as a CommandException through ErrorTranslator.
 */
package BelmeVo;

import java.util.Vector;

public class QueryPropertyResolver implements PropertyProvider {
    public QueryPropertyResolver(QueryStatement request, ValueFormatter formatter, int mode) {
        this.request = request;
        this.formatter = formatter;
        this.mode = mode;
    }

    @Override
    public Vector getValues(String name) throws CommandException {
        try {
            String value = resolveProperty(name);
            // Null comes back only when the query text itself is null; every other path yields a
            // string, possibly empty.
            if (null == value)
                return null;
            Vector values = new Vector();
            values.add(value);
            return values;
        } catch (Exception e) {
            // Any exception, runtime ones from the writers included, is converted with the RSB
            // error source.
            throw ErrorTranslator.wrap(e, ErrorSource.RSB);
        }
    }

    @Override
    public String getMetadata(String name, String namespace) throws CommandException {
        // No property carries metadata, so the answer is always "".
        return "";
    }

    @Override
    public String[] getNames() {
        return (new String[] {
                queryKey, selectColumnsKey, tableKey, isJoinKey, joinTableKey,
                criteriaKey, orderByKey, groupByKey, limitKey, offsetKey,
                insertSelectKey, updateSelectKey, upsertSelectKey, deleteSelectKey,
                bulkOperationColumnsKey, tempTableColumnsKey, nullUpdatesKey, isSchemaOnlyKey
        });
    }

    @Override
    public String getNamespace() {
        return "_query";
    }

    private String resolveProperty(String name) throws Exception {
        // Two writers are used: the plain one renders criteria as written, and the derived one,
        // with resolveValues set, is used only for ResolvedCriteria.
        SqlWriter visitor = SqlWriter.create();
        SqlWriter expressionVisitor = visitor.derive();
        WriterOptions options = expressionVisitor.getOptions();
        options.setResolveValues(true);
        expressionVisitor.setOptions(options);
        SqlStatement statement = request.getStatement();
        // Without a statement, every name, Query included, resolves to "".
        if (null == statement)
            return "";
        // Checks run in order and the first matching name wins; case is ignored, so "isJoin"
        // matches "Isjoin".
        if (StringUtil.equalsIgnoreCase(queryKey, name))
            return null == request ? "" : request.getQueryText();
        if (StringUtil.equalsIgnoreCase(selectColumnsKey, name)) {
            return visitor.writeColumns(statement.getColumns());
        }
        if (StringUtil.equalsIgnoreCase(tableKey, name))
            return visitor.writeTable(statement.getTable());
        if (StringUtil.equalsIgnoreCase(isJoinKey, name))
            return statement.getTable().isJoin() ? "True" : "False";
        // A join table is written only when the table is a join and its join object is present.
        if (StringUtil.equalsIgnoreCase(joinTableKey, name)) {
            TableReference table = statement.getTable();
            return (table.isJoin() && table.getJoin() != null) ?
                    visitor.writeTable(table.getJoin().getTable()) :
                    "";
        }
        if (StringUtil.equalsIgnoreCase(criteriaKey, name))
            return visitor.writeCriteria(statement.getCriteria());
        if (StringUtil.equalsIgnoreCase(QueryPropertyResolver.resolvedCriteriaKey, name))
            return expressionVisitor.writeCriteria(statement.getCriteria());
        // Order by and group by apply only to SELECT statements, and limit and offset only to
        // paged statements; other statements yield "".
        if (StringUtil.equalsIgnoreCase(orderByKey, name))
            return statement instanceof SelectStatement ?
                    visitor.writeOrderBy(((SelectStatement) statement).getOrderBy()) :
                    "";
        if (StringUtil.equalsIgnoreCase(groupByKey, name))
            return statement instanceof SelectStatement ?
                    visitor.writeGroupBy(((SelectStatement) statement).getGroupBy()) :
                    "";
        if (StringUtil.equalsIgnoreCase(limitKey, name))
            return statement instanceof PagedStatement ?
                    visitor.writeExpression(((PagedStatement) statement).getLimit()) :
                    "";
        if (StringUtil.equalsIgnoreCase(offsetKey, name))
            return statement instanceof PagedStatement ?
                    visitor.writeExpression(((PagedStatement) statement).getOffset()) :
                    "";
        // Each of these four returns the whole statement as SQL, and only when it is of that kind
        // and carries a sub-select, such as an INSERT with a SELECT.
        if (StringUtil.equalsIgnoreCase(insertSelectKey, name))
            return statement instanceof InsertStatement && statement.getSelect() != null ?
                    visitor.writeStatement(statement) :
                    "";
        if (StringUtil.equalsIgnoreCase(updateSelectKey, name))
            return statement instanceof UpdateStatement && statement.getSelect() != null ?
                    visitor.writeStatement(statement) :
                    "";
        if (StringUtil.equalsIgnoreCase(upsertSelectKey, name))
            return statement instanceof UpsertStatement && statement.getSelect() != null ?
                    visitor.writeStatement(statement) :
                    "";
        if (StringUtil.equalsIgnoreCase(deleteSelectKey, name))
            return statement instanceof DeleteStatement && statement.getSelect() != null ?
                    visitor.writeStatement(statement) :
                    "";
        // For insert, update and upsert these are the statement's own target columns; for delete
        // they come from the sub-select.
        if (StringUtil.equalsIgnoreCase(bulkOperationColumnsKey, name)) {
            if (statement instanceof InsertStatement
                    && statement.getSelect() != null) {
                return visitor.writeColumns(statement.getColumns());
            }
            if (statement instanceof UpdateStatement &&
                    statement.getSelect() != null) {
                return visitor.writeColumns(statement.getColumns());
            }
            if (statement instanceof UpsertStatement &&
                    statement.getSelect() != null) {
                return visitor.writeColumns(statement.getColumns());
            }
            if (statement instanceof DeleteStatement && statement.getSelect() != null)
                return visitor.writeColumns(statement.getSelect().getColumns());
            return "";
        }
        // Here all four kinds take the columns of the sub-select.
        if (StringUtil.equalsIgnoreCase(tempTableColumnsKey, name)) {
            if (statement instanceof InsertStatement
                    && statement.getSelect() != null) {
                return visitor.writeColumns(statement.getSelect().getColumns());
            }
            if (statement instanceof DeleteStatement
                    && statement.getSelect() != null)
                return visitor.writeColumns(statement.getSelect().getColumns());
            if (statement instanceof UpdateStatement
                    && statement.getSelect() != null)
                return visitor.writeColumns(statement.getSelect().getColumns());
            if (statement instanceof UpsertStatement
                    && statement.getSelect() != null)
                return visitor.writeColumns(statement.getSelect().getColumns());
            return "";
        }
        // NullUpdateWriter receives the statement whatever its kind.
        if (StringUtil.equalsIgnoreCase(nullUpdatesKey, name))
            return new NullUpdateWriter().write(statement);
        if (StringUtil.equalsIgnoreCase(QueryPropertyResolver.isSchemaOnlyKey, name))
            return mode == 2 ? "True" : "False";
        return "";
    }

    /**
     * Property names that getNames publishes and resolveProperty matches case-insensitively.
     */
    private static String queryKey = "Query";

    private static String selectColumnsKey = "SelectColumns";

    private static String tableKey = "Table";

    private static String isJoinKey = "Isjoin";

    private static String joinTableKey = "Jointable";

    private static String criteriaKey = "Criteria";

    private static String resolvedCriteriaKey = "ResolvedCriteria";

    private static String orderByKey = "Orderby";

    private static String groupByKey = "Groupby";

    private static String limitKey = "Limit";

    private static String offsetKey = "Offset";

    private static String insertSelectKey = "Insertselect";

    private static String updateSelectKey = "Updateselect";

    private static String upsertSelectKey = "Upsertselect";

    private static String deleteSelectKey = "Deleteselect";

    private static String bulkOperationColumnsKey = "Bulkoperationcolumns";

    private static String tempTableColumnsKey = "Temptablecolumns";

    private static String nullUpdatesKey = "Nullupdates";

    private static String isSchemaOnlyKey = "Isschemaonly";

    private QueryStatement request;

    private ValueFormatter formatter;

    /**
     * Read only for the Isschemaonly property.
     */
    private int mode;
}
