package BelmeVo;

import java.util.ArrayList;
import java.util.List;

public class SelectStatement extends PagedStatement {
    protected ColumnList groupBy = new ColumnList();
    protected List<OrderItem> orderBy = new ArrayList<OrderItem>();

    public ColumnList getGroupBy() {
        return groupBy;
    }

    public List<OrderItem> getOrderBy() {
        return orderBy;
    }

    public static class OrderItem {
        public final Expression expression;
        public final boolean descending;

        public OrderItem(Expression expression, boolean descending) {
            this.expression = expression;
            this.descending = descending;
        }
    }
}
