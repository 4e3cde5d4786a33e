package BelmeVo;

import java.util.Map;

/**
 * A SQL statement as given, parsed at once with its @name parameters bound to the given values.
 * Blank text gives no statement.
 */
public class QueryStatement {
    private final String queryText;
    private final SqlStatement statement;

    public QueryStatement(String sql, Map<String, Object> parameters) throws CommandException {
        this.queryText = sql;
        this.statement = StringUtil.isEmpty(StringUtil.normalize(sql)) ? null : new SqlParser(sql, parameters).parse();
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public String getQueryText() {
        return queryText;
    }

    public TableDefinition getTableDefinition() {
        return statement instanceof TableDefinition ? (TableDefinition) statement : null;
    }

    public TableReference getTable() {
        return null == statement ? null : statement.getTable();
    }

    // The SELECT itself, or the inner select of INSERT, UPDATE, UPSERT or DELETE ... SELECT.
    public SelectStatement getSelect() {
        if (statement instanceof SelectStatement)
            return (SelectStatement) statement;
        return null == statement ? null : statement.select;
    }
}
