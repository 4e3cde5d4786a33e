/*
 * Declares callbacks to add or drop a table by name, and to add columns, records with a boolean
 * isPartition array, and key names.
 */
package BelmeVo;

public interface TableWriter
{
  public void addTable(String name, String catalogName, String schemaName, String[] colList, boolean isLocal);
  public void dropTable(String name);

  public void addColumn
  (int count, String name, String type);

  public void addRecord
  ( byte[] b
  , String catalog
  , String schema
  , String name
  , String alias
  , String type
  , boolean[] isPartition
  );
  public void addKeys
  (String[] keys);

}
