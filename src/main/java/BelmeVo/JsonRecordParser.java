/*
 * Decodes each record's bytes in the given charset, reads them with JSON into an Object and passes
 * it to addValue.
 */
package BelmeVo;

/**
 * JSON text in the connection's charset.
 */
public class JsonRecordParser extends LayoutRecordParser {
    public JsonRecordParser(CommandContext context, ColumnSpec column, String charset) {
        super(context, column, SerializationFormat.JSON, charset);
    }

    protected void read(byte[] data) throws Exception {
        addValue(JSON.readValue(new String(data, charset), Object.class));
    }
}
