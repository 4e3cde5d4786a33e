/*
 * The two connectives a LogicalExpression joins its operands with.
 */
package BelmeVo;

public enum LogicalOperator {
    And, Or
}
