/*
 * Declares the writing operations a value writer adds to TableWriter: indexed, named and
 * byte-array writes, plus name, header, footer and terminator output; the meaning of each
 * parameter is fixed by the implementations.
 */
package BelmeVo;

/**
 * Base interface for all value writers
 *
 */
public interface ValueWriter extends TableWriter {
    void writeIndexedText(int i, String s);
    void writeNamedIndexed(String s, int i, String s2);
    void writeIndexedAlt(int i, String s);
    void writeIndexedTail(int i, String s);
    void writeName(String s);
    void writeBytes(String s, byte[] ba, boolean b);
    void writeBytesFlagged(String s1, String s2, byte[] bdata, boolean[] ba);
    void writeTerminator(String s);
    void writeBytesFlaggedAlt(String s1, String s2, byte[] bdata, boolean[] ba);
    void writeBytesNamed(String name, String typeName, byte[] bdata);
    void writeHeader(String s);
    void writeFooter(String s);
}
