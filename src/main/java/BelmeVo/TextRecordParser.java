package BelmeVo;

import java.nio.charset.Charset;

/**
 * STRING and BINARY: the whole key or value is one column, text in the connection's charset or
 * the bytes as they are.
 */
public class TextRecordParser extends RecordParser {
    public TextRecordParser(CommandContext context, ColumnSpec column, SerializationFormat format, String charset) {
        super(context, column, format, charset);
    }

    protected void read(byte[] data) {
        Row row = new Row();
        // BINARY keeps the raw byte array. Any other format decodes the bytes with the named
        // charset, so an unknown charset name throws.
        row.set(wholeName(), (format == SerializationFormat.BINARY) ? data : new String(data, Charset.forName(charset)));
        rows.add(row);
    }
}
