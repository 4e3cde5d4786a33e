package BelmeVo;

/**
 * The comparisons of a WHERE clause, each with the SQL it is written as.
 */
public enum ComparisonOperator {
    EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="),
    LIKE("LIKE"), IN("IN"), IS("IS"), IS_NOT("IS NOT");

    /**
     * The SQL text of the operator; IS_NOT is written as two words.
     */
    public final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }
}
