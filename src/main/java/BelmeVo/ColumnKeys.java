/*
 * Holds a name count and a names array, both starting empty.
 */
package BelmeVo;

class ColumnKeys
{
  public int count = 0;

  public String[] names = new String[0];

}
