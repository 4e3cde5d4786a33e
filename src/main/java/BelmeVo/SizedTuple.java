/*
 * A two-element Tuple whose size is set to 5 when it is constructed.
 */
package BelmeVo;

public class SizedTuple extends Tuple {

    public SizedTuple(Object first, Object second) {
        super(first, second);
        setSize(5);
    }
    
}
