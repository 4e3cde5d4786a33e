package BelmeVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tokenizes and parses one SQL statement by recursive descent. Keywords and parameter names
 * match case-insensitively; names may be quoted with [] or "" and may end in #TEMP.
 */
class SqlParser {
    // Words that end a clause, so they are never taken as names or aliases.
    static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "JOIN", "INNER",
            "LEFT", "ON", "GROUP", "ORDER", "BY", "LIMIT", "OFFSET", "VALUES", "SET", "AS", "INTO"));

    private static final int WORD = 0, QUOTED = 1, STRING = 2, NUMBER = 3, PARAM = 4, SYMBOL = 5, END = 6;

    private static class Token {
        final int kind;
        final String text;
        final int position;
        final int end;

        Token(int kind, String text, int position, int end) {
            this.kind = kind;
            this.text = text;
            this.position = position;
            this.end = end;
        }
    }

    private final String sql;
    private final TreeMap<String, Object> parameters = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final ArrayList<Token> tokens = new ArrayList<Token>();
    private int index;

    SqlParser(String sql, Map<String, Object> parameters) throws CommandException {
        this.sql = sql;
        this.parameters.putAll(parameters);
        tokenize();
    }

    SqlStatement parse() throws CommandException {
        SqlStatement s;
        if (accept("SELECT"))
            s = select();
        else if (accept("INSERT"))
            s = insert(new InsertStatement());
        else if (accept("UPSERT"))
            s = insert(new UpsertStatement());
        else if (accept("UPDATE"))
            s = update();
        else if (accept("DELETE"))
            s = delete();
        else if (accept("CREATE"))
            s = createTable();
        else
            throw fail(peek(), "SELECT, INSERT, UPSERT, UPDATE, DELETE or CREATE TABLE");
        accept(";");
        if (peek().kind != END)
            throw fail(peek(), "the end of the statement");
        return s;
    }

    private void tokenize() throws CommandException {
        int i = 0, n = sql.length();
        while (true) {
            while (i < n && Character.isWhitespace(sql.charAt(i)))
                i++;
            int start = i;
            if (i >= n) {
                tokens.add(new Token(END, "", i, i));
                return;
            }
            char c = sql.charAt(i);
            int kind = SYMBOL;
            String text = null;
            if (c == '\'' || c == '"' || c == '[') {
                // A doubled closing quote stands for itself.
                char close = c == '[' ? ']' : c;
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n)
                        throw fail(new Token(END, "", start, n), "the closing " + close);
                    if (sql.charAt(i) == close && (++i >= n || sql.charAt(i) != close))
                        break;
                    sb.append(sql.charAt(i));
                }
                kind = c == '\'' ? STRING : QUOTED;
                text = sb.toString();
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                boolean dot = false;
                while (i < n && (Character.isDigit(sql.charAt(i)) || (!dot && sql.charAt(i) == '.')))
                    dot |= sql.charAt(i++) == '.';
                kind = NUMBER;
            } else if (c == '@' || isNameChar(c)) {
                for (i++; i < n && isNameChar(sql.charAt(i)); )
                    i++;
                kind = c == '@' ? PARAM : WORD;
                text = sql.substring(c == '@' ? start + 1 : start, i);
            } else {
                String two = sql.substring(i, Math.min(n, i + 2));
                i += two.equals("<=") || two.equals(">=") || two.equals("<>") ? 2 : 1;
            }
            tokens.add(new Token(kind, null == text ? sql.substring(start, i) : text, start, i));
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
    }

    private Token peek() {
        return tokens.get(index);
    }

    // Takes the next token when it is the keyword or symbol given.
    private boolean accept(String word) {
        Token t = peek();
        if ((t.kind != WORD && t.kind != SYMBOL) || !t.text.equalsIgnoreCase(word))
            return false;
        index++;
        return true;
    }

    private void expect(String word) throws CommandException {
        if (!accept(word))
            throw fail(peek(), word);
    }

    private CommandException fail(Token t, String expected) {
        String found = t.kind == END ? "the end of the statement" : "'" + sql.substring(t.position, t.end) + "'";
        return ExceptionFactory.create(MessageFormatter.message(
                "Syntax error at character {0}: expected {1} but found {2}.", t.position + 1, expected, found).build());
    }

    private String name() throws CommandException {
        if (!isName(peek()))
            throw fail(peek(), "a name");
        return tokens.get(index++).text;
    }

    private static boolean isName(Token t) {
        return t.kind == QUOTED || (t.kind == WORD && !RESERVED.contains(t.text.toUpperCase()));
    }

    // [catalog.][schema.]name [[AS] alias]
    private TableReference table() throws CommandException {
        ArrayList<String> parts = new ArrayList<String>();
        do
            parts.add(name());
        while (accept("."));
        int n = parts.size();
        boolean alias = accept("AS") || isName(peek());
        return new TableReference(QualifiedName.builder(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1))
                .withAlias(alias ? name() : null).build());
    }

    private SelectStatement select() throws CommandException {
        SelectStatement s = new SelectStatement();
        do
            s.columns.add(accept("*") ? new ColumnReference(null, "*") : operand());
        while (accept(","));
        expect("FROM");
        s.table = table();
        String kind = accept("INNER") ? "INNER JOIN" : accept("LEFT") ? "LEFT JOIN" : null;
        if (kind != null)
            expect("JOIN");
        if (kind != null || accept("JOIN")) {
            TableReference joined = table();
            expect("ON");
            s.table.setJoin(new TableReference.Join(null == kind ? "JOIN" : kind, joined, condition()));
        }
        if (accept("WHERE"))
            s.criteria = condition();
        if (accept("GROUP")) {
            expect("BY");
            do
                s.groupBy.add(operand());
            while (accept(","));
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                Expression e = operand();
                boolean descending = accept("DESC");
                if (!descending)
                    accept("ASC");
                s.orderBy.add(new SelectStatement.OrderItem(e, descending));
            } while (accept(","));
        }
        if (accept("LIMIT"))
            s.limit = value();
        if (accept("OFFSET"))
            s.offset = value();
        return s;
    }

    // INSERT or UPSERT: INTO t (columns) VALUES (...)[, (...)] or INTO t (columns) SELECT ...
    private SqlStatement insert(SqlStatement s) throws CommandException {
        expect("INTO");
        s.table = table();
        columnNames(s);
        if (!accept("VALUES")) {
            innerSelect(s);
            return s;
        }
        do {
            expect("(");
            Token first = peek();
            ArrayList<Expression> row = new ArrayList<Expression>();
            do
                row.add(value());
            while (accept(","));
            expect(")");
            if (row.size() != s.columns.size())
                throw fail(first, s.columns.size() + " values");
            s.values.add(row.toArray(new Expression[0]));
        } while (accept(","));
        return s;
    }

    private SqlStatement update() throws CommandException {
        UpdateStatement s = new UpdateStatement();
        s.table = table();
        if (!accept("SET")) {
            columnNames(s);
            innerSelect(s);
            return s;
        }
        ArrayList<Expression> row = new ArrayList<Expression>();
        do {
            s.columns.add(new ColumnReference(null, name()));
            expect("=");
            row.add(value());
        } while (accept(","));
        s.values.add(row.toArray(new Expression[0]));
        if (accept("WHERE"))
            s.criteria = condition();
        return s;
    }

    private SqlStatement delete() throws CommandException {
        DeleteStatement s = new DeleteStatement();
        expect("FROM");
        s.table = table();
        if (accept("SELECT"))
            s.select = select();
        else if (accept("WHERE"))
            s.criteria = condition();
        return s;
    }

    private SqlStatement createTable() throws CommandException {
        expect("TABLE");
        TableDefinition s = new TableDefinition();
        s.table = table();
        expect("(");
        do {
            String column = name();
            String type = name();
            if (accept("(")) {
                // The size is kept as written, e.g. DECIMAL(10, 2).
                int start = tokens.get(index - 1).position;
                do
                    value();
                while (accept(","));
                expect(")");
                type += sql.substring(start, tokens.get(index - 1).end);
            }
            boolean nullable = !accept("NOT");
            if (nullable)
                accept("NULL");
            else
                expect("NULL");
            s.columns.add(new ColumnDef(column, type, nullable));
        } while (accept(","));
        expect(")");
        return s;
    }

    private void columnNames(SqlStatement s) throws CommandException {
        expect("(");
        do
            s.columns.add(new ColumnReference(null, name()));
        while (accept(","));
        expect(")");
    }

    private void innerSelect(SqlStatement s) throws CommandException {
        expect("SELECT");
        s.select = select();
    }

    // OR of ANDs of comparisons; parentheses group.
    private Expression condition() throws CommandException {
        Expression e = conjunction();
        while (accept("OR"))
            e = new LogicalExpression(e, LogicalOperator.Or, conjunction());
        return e;
    }

    private Expression conjunction() throws CommandException {
        Expression e = comparison();
        while (accept("AND"))
            e = new LogicalExpression(e, LogicalOperator.And, comparison());
        return e;
    }

    private Expression comparison() throws CommandException {
        if (accept("(")) {
            Expression e = condition();
            expect(")");
            return e;
        }
        Expression left = operand();
        if (accept("IN")) {
            expect("(");
            ArrayList<Expression> items = new ArrayList<Expression>();
            do
                items.add(operand());
            while (accept(","));
            expect(")");
            return new ComparisonExpression(left, ComparisonOperator.IN, new ListExpression(items.toArray(new Expression[0])));
        }
        if (accept("IS")) {
            ComparisonOperator op = accept("NOT") ? ComparisonOperator.IS_NOT : ComparisonOperator.IS;
            expect("NULL");
            return new ComparisonExpression(left, op, new ConstantValue(ValueType.NULL, null));
        }
        for (ComparisonOperator op : ComparisonOperator.values())
            if (op.ordinal() <= ComparisonOperator.LIKE.ordinal() && accept(op.symbol))
                return new ComparisonExpression(left, op, operand());
        throw fail(peek(), "a comparison");
    }

    // A value, or a column optionally qualified by its table.
    private Expression operand() throws CommandException {
        Expression v = valueOrNull();
        if (v != null)
            return v;
        String name = name();
        return accept(".") ? new ColumnReference(name, name()) : new ColumnReference(null, name);
    }

    private Expression value() throws CommandException {
        Expression v = valueOrNull();
        if (null == v)
            throw fail(peek(), "a value");
        return v;
    }

    private ConstantValue valueOrNull() throws CommandException {
        boolean minus = accept("-");
        Token t = peek();
        ConstantValue c;
        if (t.kind == NUMBER)
            c = new ConstantValue(ValueType.NUMBER, new BigDecimal((minus ? "-" : "") + t.text));
        else if (minus)
            throw fail(t, "a number");
        else if (t.kind == STRING)
            c = new ConstantValue(ValueType.STRING, t.text);
        else if (t.kind == PARAM && parameters.containsKey(t.text))
            c = ConstantValue.of(parameters.get(t.text));
        else if (t.kind == PARAM)
            throw ExceptionFactory.create(MessageFormatter.message("No value was given for parameter @{0}.", t.text).build());
        else if (t.kind == WORD && t.text.equalsIgnoreCase("NULL"))
            c = new ConstantValue(ValueType.NULL, null);
        else if (t.kind == WORD && (t.text.equalsIgnoreCase("TRUE") || t.text.equalsIgnoreCase("FALSE")))
            c = new ConstantValue(ValueType.BOOLEAN, Boolean.valueOf(t.text));
        else
            return null;
        index++;
        if (t.kind == PARAM)
            c.name = t.text;
        return c;
    }
}
