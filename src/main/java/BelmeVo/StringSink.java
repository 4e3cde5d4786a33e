/*
 * Extends TableWriter with calls taking counted strings, names and text, and raw byte arrays.
 */
package BelmeVo;

public interface StringSink 
extends TableWriter
{
  public void putString(int charCount, String chars);

  public void putName(int count, String chars);
  
  public void putText(int count, String chars);

  public void writeBytes(byte[] b);

    public void writeRaw(byte[] b);
}
