package BelmeVo;

import java.util.ArrayList;

/**
 * Turns message keys or values into rows; column is where a whole key or value goes.
 */
public abstract class RecordParser {
    protected final CommandContext context;
    protected final ColumnSpec column;
    protected final SerializationFormat format;
    protected final String charset;
    protected boolean bulkMessages;
    protected boolean lenient;
    protected boolean wholeValue;
    protected String keyColumn;
    protected ArrayList<Row> rows = new ArrayList<Row>();

    protected RecordParser(CommandContext context, ColumnSpec column, SerializationFormat format, String charset) {
        this.context = context;
        this.column = column;
        this.format = format;
        this.charset = charset;
    }

    public static RecordParser create(CommandContext context, ColumnSpec column, SerializationFormat format, String charset) {
        if (format == SerializationFormat.JSON)
            return new JsonRecordParser(context, column, charset);
        if (format == SerializationFormat.AVRO)
            return new AvroRecordParser(context, column, charset);
        return new TextRecordParser(context, column, format, charset);
    }

    // A message holds many rows: a JSON array's items, or Avro records one after another.
    public void setBulkMessages(boolean bulkMessages) {
        this.bulkMessages = bulkMessages;
    }

    // A message that cannot be read gives no rows instead of failing the query.
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void setWholeValue(boolean wholeValue) {
        this.wholeValue = wholeValue;
    }

    // The name a whole key goes under.
    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public void initialize() throws CommandException {
    }

    public void parse(byte[] data) throws CommandException {
        try {
            read(data);
        } catch (Exception ex) {
            if (!lenient)
                throw ExceptionFactory.fromError(MessageFormatter.message("The message could not be read as {0}: {1}",
                        SerializationHelper.formatName(format), StringUtil.messageOf(ex)).build(), ex);
        }
    }

    protected abstract void read(byte[] data) throws Exception;

    // The rows of the messages parsed since the last call.
    public ArrayList<Row> getRows() {
        ArrayList<Row> parsed = rows;
        rows = new ArrayList<Row>();
        return parsed;
    }

    protected String wholeName() {
        return StringUtil.orDefault(keyColumn, column.name);
    }

    protected ConnectionContext connection() {
        return (ConnectionContext) context.getAttribute("connection");
    }
}
