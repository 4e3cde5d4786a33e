/*
 * Holds an untyped name and value, plus an integer kind that stays 0 until a subclass sets it.
 */
package BelmeVo;

/**
 * A named value of some kind.
 */
public class BaseNode {
    protected Object name;
    protected Object value;
    protected int kind;

    public BaseNode(Object name, Object value) {
        this.name = name;
        this.value = value;
    }

    protected void setKind(int kind) {
        this.kind = kind;
    }
}
