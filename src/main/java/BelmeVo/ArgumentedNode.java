/*
 * Builds a BaseNode from a name and value, then sets kind 5.
 */
package BelmeVo;

public class ArgumentedNode
extends BaseNode
{

  public ArgumentedNode(Object name, Object value) {
    super(name, value);

    setKind(5);

  }

}
