package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryPropertyResolverTest {
    private static final Map<String, Object> PARAMS = new HashMap<String, Object>();

    static {
        PARAMS.put("P", 2);
        PARAMS.put("name", "O'Neil");
        PARAMS.put("lim", "10");
        PARAMS.put("none", null);
    }

    // Every property the resolver names must be as expected: the pairs given, else "" (Isjoin and
    // Isschemaonly "False"). Names are asked in lower case.
    private static QueryStatement check(String sql, String... pairs) throws CommandException {
        QueryStatement query = new QueryStatement(sql, PARAMS);
        Map<String, String> want = new HashMap<String, String>(Map.of("Query", sql, "Isjoin", "False", "Isschemaonly", "False"));
        for (int i = 0; i < pairs.length; i += 2)
            want.put(pairs[i], pairs[i + 1]);
        QueryPropertyResolver resolver = new QueryPropertyResolver(query, null, 0);
        for (String name : resolver.getNames())
            assertEquals(want.getOrDefault(name, ""), resolver.getValues(name.toLowerCase()).get(0), name);
        assertEquals(want.getOrDefault("ResolvedCriteria", ""), resolver.getValues("resolvedcriteria").get(0));
        return query;
    }

    @Test
    void selectWithJoinWhereGroupOrderAndPaging() throws CommandException {
        QueryStatement q = check("SELECT o.Id, c.Name FROM Orders o LEFT JOIN [dbo].Customers AS c ON o.CustId = c.Id"
                        + " WHERE o.Partition IN (@p, 3) AND (c.Name = @name OR o.Total >= -1.5) OR c.Note IS NOT NULL"
                        + " GROUP BY o.Id, c.Name ORDER BY c.Name DESC, o.Id ASC LIMIT @lim OFFSET 5",
                "SelectColumns", "o.Id, c.Name", "Table", "Orders AS o", "Isjoin", "True", "Jointable", "dbo.Customers AS c",
                "Criteria", "o.Partition IN (@p, 3) AND (c.Name = @name OR o.Total >= -1.5) OR c.Note IS NOT NULL",
                "ResolvedCriteria", "o.Partition IN (2, 3) AND (c.Name = 'O''Neil' OR o.Total >= -1.5) OR c.Note IS NOT NULL",
                "Groupby", "o.Id, c.Name", "Orderby", "c.Name DESC, o.Id", "Limit", "@lim", "Offset", "5");
        assertEquals(10, q.getSelect().getLimitValue());
        assertEquals(5, q.getSelect().getOffsetValue());
        assertEquals("True", new QueryPropertyResolver(q, null, 2).getValues("Isschemaonly").get(0));
    }

    @Test
    void modifyingStatementsInBothForms() throws CommandException {
        check("INSERT INTO Orders (Id, Note) VALUES (@p, @name), (3, NULL)", "SelectColumns", "Id, Note", "Table", "Orders");
        String insert = "INSERT INTO Orders (Id, Total) SELECT Id, Amount FROM Orders#TEMP";
        check(insert, "SelectColumns", "Id, Total", "Table", "Orders", "Insertselect", insert,
                "Bulkoperationcolumns", "Id, Total", "Temptablecolumns", "Id, Amount");
        check("UPDATE Orders SET Note = @none, Total = 'x' WHERE Id = @P", "SelectColumns", "Note, Total", "Table", "Orders",
                "Criteria", "Id = @P", "ResolvedCriteria", "Id = 2", "Nullupdates", "Note");
        String update = "UPDATE Orders (Id, Note) SELECT Id, Note FROM Orders#TEMP";
        check(update, "SelectColumns", "Id, Note", "Table", "Orders", "Updateselect", update,
                "Bulkoperationcolumns", "Id, Note", "Temptablecolumns", "Id, Note");
        check("UPSERT INTO Orders (Id, Note, Total) VALUES (@p, NULL, 1), (3, 'a', @none)",
                "SelectColumns", "Id, Note, Total", "Table", "Orders", "Nullupdates", "Note, Total");
        String upsert = "UPSERT INTO Orders (Id) SELECT Id FROM Orders#TEMP WHERE Id > 1";
        check(upsert, "SelectColumns", "Id", "Table", "Orders", "Upsertselect", upsert,
                "Bulkoperationcolumns", "Id", "Temptablecolumns", "Id");
        check("DELETE FROM Orders WHERE Id <> @p", "Table", "Orders", "Criteria", "Id <> @p", "ResolvedCriteria", "Id <> 2");
        String delete = "DELETE FROM Orders SELECT Id FROM Orders#TEMP";
        check(delete, "Table", "Orders", "Deleteselect", delete, "Bulkoperationcolumns", "Id", "Temptablecolumns", "Id");
    }

    @Test
    void createTableAndNoStatement() throws CommandException {
        QueryStatement q = check("create table Events (Id INT NOT NULL, [Order] VARCHAR(50) NULL, Amount DECIMAL(10, 2))",
                "SelectColumns", "Id INT NOT NULL, [Order] VARCHAR(50), Amount DECIMAL(10, 2)", "Table", "Events");
        ColumnDef order = (ColumnDef) q.getTableDefinition().getColumns().get(1);
        assertEquals("Order VARCHAR(50) true", order.name + " " + order.dataType + " " + order.nullable);
        assertFalse(((ColumnDef) q.getTableDefinition().getColumns().get(0)).nullable);
        assertEquals("", new QueryPropertyResolver(new QueryStatement(" ", PARAMS), null, 0).getValues("Query").get(0));
    }

    @Test
    void malformedStatementsSayWhere() {
        String[][] cases = {
            {"SELECT Id FROM WHERE Id = 1", "Syntax error at character 16: expected a name but found 'WHERE'."},
            {"SELECT Id FROM t WHERE Id 1", "Syntax error at character 27: expected a comparison but found '1'."},
            {"INSERT INTO t (a, b) VALUES (1)", "Syntax error at character 30: expected 2 values but found '1'."},
            {"SELECT Id FROM t WHERE Id = 'x", "Syntax error at character 29: expected the closing ' but found the end of the statement."},
            {"SELECT Id FROM t LIMIT 1 x", "Syntax error at character 26: expected the end of the statement but found 'x'."},
            {"SELECT Id FROM t WHERE Id = @missing", "No value was given for parameter @missing."},
        };
        for (String[] c : cases)
            assertEquals(c[1], assertThrows(CommandException.class, () -> new QueryStatement(c[0], PARAMS)).getMessage(), c[0]);
    }
}
