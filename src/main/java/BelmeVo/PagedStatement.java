package BelmeVo;

/**
 * A statement with LIMIT and OFFSET.
 */
public abstract class PagedStatement extends SqlStatement {
    protected Expression limit;
    protected Expression offset;

    public Expression getLimit() {
        return limit;
    }

    public Expression getOffset() {
        return offset;
    }

    // The bound value; -1 when absent or not a whole number.
    public int getLimitValue() {
        return null == limit ? -1 : limit.getConstant().toInt(-1);
    }

    public int getOffsetValue() {
        // Absent gives -1 while OFFSET 0 gives 0, so the two differ.
        return null == offset ? -1 : offset.getConstant().toInt(-1);
    }
}
