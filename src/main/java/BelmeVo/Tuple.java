package BelmeVo;

/**
 * A pair of values with a size.
 */
public class Tuple {
    protected Object first;
    protected Object second;
    protected int size;

    /**
     * size stays 0 until setSize is called.
     */
    public Tuple(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    protected void setSize(int size) {
        this.size = size;
    }
}
