/*
 * Turns an INSERT into topic messages. Rows come either as literal value lists (writeRows) or from
 * a row cursor (insertBulkRows), and each row's columns are split between a key writer and a value
 * writer before RecordWriter.send publishes the serialized bytes. execute first rejects
 * configurations the insert path does not handle, then wraps the inherited execution in
 * SerializationHelper.begin and end. Both row paths assign topicInfo, build the writers through
 * createWriterFor, and may swap in a different key writer when the statement carries its own key
 * columns (MessageKeyColumn, MessageKeyColumnValue, MessageKeyType). messageKeyColumn is set in
 * execute and read by both row paths.
 */
package BelmeVo;

import java.util.Hashtable;
import java.util.Vector;

public class KafkaInsertStatement extends StatementBase
{
    /**
     * Topic resolved from the statement's table. createWriterFor reads its key and value schemas
     * and checkPerStatementKeys reads its key schema, so each row path assigns it before calling
     * either.
     */
    private TopicInfo topicInfo;
    /**
     * When null, no key fields are written and send receives null key bytes. A per-statement key
     * type can replace this writer while the first row is read.
     */
    private MessageWriter keyWriter;
    /**
     * When null, send receives null value bytes, and writeRows treats that as one message per row.
     */
    private MessageWriter valueWriter;
    /**
     * Holds the MessageKeyColumn setting, or empty when it is not set. A column equal to it, or a
     * dotted child of it, feeds the key when no schema or metadata describes that column.
     */
    private String messageKeyColumn;

    @Override
    public void execute() throws CommandException
    {
        // Every configuration check here runs before begin, so a rejected statement throws before
        // it opens the serialization scope that the finally block closes.
        KafkaSettings.validateSchemaRegistryOnly(settings, false);

        if (KafkaSettings.validateRegistryArraysAsChildTables(settings))
        {
            throw ExceptionFactory.create(MessageFormatter.message("Operation {0} not supported when RegistryArraysAsChildTables=true", "INSERT").build());
        }

        if (MergeModeHelper.getMergeMode(settings) != SchemaMergeMode.None)
        {
            throw ExceptionFactory.create(MessageFormatter.message("Operation {0} not supported when SchemaMergeMode is enabled", "INSERT").build());
        }

        if (SerializationHelper.parseTypeDetectionScheme(this.settings.getProperty("TypeDetectionScheme")) == TypeDetectionScheme.SchemaRegistryAggregate)
        {
            throw ExceptionFactory.create(MessageFormatter.message("Operation {0} not supported when TypeDetectionScheme=SchemaRegistryAggregate", "INSERT").build());
        }

        // begin and end wrap the inherited execution, and the finally makes end run even when row
        // writing throws.
        SerializationHelper.begin(this.context);
        try
        {
            // An empty string stands for "not set", so later checks can use isEmpty instead
            // of null tests.
            this.messageKeyColumn = StringUtil.orDefault(this.settings.getProperty("MessageKeyColumn"), "");
            super.execute();
        }
        finally
        {
            SerializationHelper.end();
        }
    }

    @Override
    public void writeRows() throws CommandException
    {
        // d holds the parsed column list and the literal rows. Column position i lines up with
        // each row's expression array.
        StatementData d = this.statement.getData();

        ColumnBuilder builder = ColumnBuilder.create(settings, context);

        // Assigned here, before createWriterFor and checkPerStatementKeys read the topic's key and
        // value schemas.
        this.topicInfo = (TopicInfo)ColumnLayout.fromTable(KafkaRecordReader.resolveTable(this.settings, this.statement));
        RecordWriter writer = RecordWriter.create(this.settings);

        // Look for special columns from the column list and note if they exist or not:
        int partition = -1;
        // The three indexes stay -1 when the column is absent. If a name appears twice, the last
        // position wins.
        int keyColumnIndex = -1;
        int keyValueIndex = -1;
        int keyTypeIndex = -1;
        int i = 0;
        for (ColumnSpec col : d.getColumns())
        {
            String name = col.getName();
            if (StringUtil.equalsIgnoreCase(name, "MessageKeyColumn"))
            {
                keyColumnIndex = i;
            }
            else if (StringUtil.equalsIgnoreCase(name, "MessageKeyColumnValue"))
            {
                keyValueIndex = i;
            }
            else if (StringUtil.equalsIgnoreCase(name, "MessageKeyType"))
            {
                keyTypeIndex = i;
            }
            ++i;
        }
        boolean hasKeyColumn = (keyColumnIndex >= 0);
        boolean hasKeyValue = (keyValueIndex >= 0);
        boolean isKeyPerStatement = (hasKeyColumn || hasKeyValue);
        // MessageKeyType only picks the format for a key supplied by one of the other two columns,
        // so on its own it is rejected.
        if ((keyTypeIndex >= 0) && (!isKeyPerStatement))
        {
            throw ExceptionFactory.create(MessageFormatter.message("MessageKeyType was specified without MessageKeyColumn or MessageKeyColumnValue").build());
        }

        // The key writer can come back null when the schema gives no resolved key format and the
        // MessageKeyType setting is missing or "null". Per-statement key handling below may
        // replace it.
        this.keyWriter = this.createWriterFor(builder, true);
        this.valueWriter = this.createWriterFor(builder, false);

        if (isKeyPerStatement)
        {
            // Per-statement keys are refused when UseBulkMessages is on and the Avro format flag
            // is off. This is the same condition insertBulkRows uses to decide bulk mode.
            if (this.settings.getBoolean("UseBulkMessages", false) && !this.settings.getBoolean("UseConfluentAvroFormat", false))
            {
                throw ExceptionFactory.create(MessageFormatter.message("Per-statement message keys are not supported when UseBulkMessages=true").build());
            }
            // When MessageKeyType is a column, the key writer is built while the first row is read
            // in the loop below. Otherwise initKeyWriter builds it now from the MessageKeyType
            // setting.
            if (keyTypeIndex >= 0)
            {
                this.checkPerStatementKeys(hasKeyColumn, hasKeyValue);
            }
            else
            {
                this.initKeyWriter(hasKeyColumn, hasKeyValue);
            }
        }

        // Fails when neither part has a writer and no per-row key type could create one later.
        if ((keyTypeIndex < 0) && (this.keyWriter == null) && (this.valueWriter == null))
        {
            throw ExceptionFactory.create(MessageFormatter.message("SerializationFormat=Auto is only supported for INSERT when using TypeDetectionScheme=SchemaRegistry").build());
        }

        String perStatementKeyType = null;
        // Either one message per row, or all rows collected into one message sent at the end.
        boolean sendPerRow = (this.valueWriter == null || this.valueWriter.sendsPerRow());
        // Records whether any row wrote a key field. The single send in collected mode uses it,
        // while each per-row send uses that row's sentKey.
        boolean sentAnyKey = false;
        // Zero-based. Error messages show currentRow + 1, so the third row (currentRow 2) is
        // reported as row 3.
        int currentRow = 0;
        for (Expression[] row : d.getRows())
        {
            // Each expression is reduced to its constant once, so later steps read types and text
            // from rowData.
            ConstantValue[] rowData = new ConstantValue[row.length];
            for (int c = 0; c < row.length; ++c)
            {
                rowData[c] = row[c].getConstant();
            }

            // Targets are read per row, so each row's MessageKeyColumn cell can name different
            // target columns as a comma-separated list. A NULL or empty cell gives null, and then
            // no column is routed to the key by target.
            String[] keyTargets = hasKeyColumn ? this.splitColumns(getValueOrNull(rowData[keyColumnIndex])) : null;
            boolean keyValueIsNull = false;
            String keyValue = null;
            if (hasKeyValue)
            {
                ConstantValue keyValueData = rowData[keyValueIndex];
                // A NULL cell means this row adds no constant key field. A non-null cell is kept
                // as text and written after the column loop.
                keyValueIsNull = (keyValueData.getType() == ValueType.NULL);
                if (!keyValueIsNull)
                {
                    keyValue = keyValueData.getString(null);
                }
            }

            if (keyTypeIndex >= 0)
            {
                ConstantValue keyTypeData = rowData[keyTypeIndex];
                String keyTypeStr = (keyTypeData.getType() == ValueType.NULL) ? null : keyTypeData.getString(null);
                // The first row fixes the key format for the whole statement and builds the key
                // writer from it. Later rows must repeat the same type name, compared ignoring
                // case.
                if (perStatementKeyType == null)
                {
                    // parseKeyType throws for unrecognized names and returns UNKNOWN only for
                    // null, empty or "null". This check therefore catches a first row that gives
                    // no key type.
                    SerializationFormat keySerFormat = this.parseKeyType(keyTypeStr);
                    if (keySerFormat == SerializationFormat.UNKNOWN)
                    {
                        throw ExceptionFactory.create(MessageFormatter.message("MessageKeyType must be set to a non-Null value to specify a message key in an INSERT statement").build());
                    }
                    if (hasKeyValue)
                    {
                        // A constant key value needs a format for which isWholeMessage holds, and
                        // BINARY is refused as well.
                        if ((!SerializationHelper.isWholeMessage(keySerFormat)) || (keySerFormat == SerializationFormat.BINARY))
                        {
                            throw ExceptionFactory.create(MessageFormatter.message("MessageKeyColumnValue requires a primitive MessageKeyType; {0} is not supported",
                                SerializationHelper.formatName(keySerFormat)).build());
                        }
                    }
                    // An AVRO key type is refused while TypeDetectionScheme is RowScan.
                    if ((keySerFormat == SerializationFormat.AVRO) && this.isRowScanScheme())
                    {
                        throw ExceptionFactory.create(MessageFormatter.message("A Schema Registry must be set to use a MessageKeyType of AVRO.").build());
                    }
                    this.keyWriter = this.createWriter(keySerFormat);
                    perStatementKeyType = keyTypeStr;
                }
                else if ((keyTypeStr == null) || (!StringUtil.equalsIgnoreCase(keyTypeStr, perStatementKeyType)))
                {
                    String displayKeyType = (keyTypeStr == null) ? "NULL" : keyTypeStr;
                    throw ExceptionFactory.create(MessageFormatter.message("All rows in a multi-row INSERT must use the same MessageKeyType; expected '{0}' (from row 1) but row {1} specified '{2}'",
                        perStatementKeyType, "" + (currentRow + 1), displayKeyType).build());
                }
            }

            // Matched flags for auto-expand key targets (object targets like Address expand to Address.City).
            // A primitive target like Age claims the exact Age column.  Used later to reject targets
            // that don't match anything in the row.
            boolean[] keyTargetsMatched = (keyTargets == null) ? null : new boolean[keyTargets.length];

            // Collects this row's stripped key field names only, so the duplicate check applies
            // within one message.
            Vector<String> columnObjectNames = new Vector<>();
            boolean sentKey = false;
            // Reuses i from the header scan as the position into rowData, and it advances for
            // every column, including skipped ones.
            i = 0;
            for (ColumnSpec col : d.getColumns())
            {
                String name = col.getName();
                ConstantValue currentValue = rowData[i];
                int columnIndex = i++;
                // The three key-steering columns are never written as fields of either part.
                if ((columnIndex == keyColumnIndex) || (columnIndex == keyValueIndex) || (columnIndex == keyTypeIndex))
                {
                    // Special key columns are handled outside this loop.
                }
                else
                {
                    boolean isNull = (currentValue.getType() == ValueType.NULL);
                    // The Partition column selects the target partition and is not written as a field.
                    if (StringUtil.equalsIgnoreCase(name, "Partition"))
                    {
                        // In per-row mode every row's Partition must be a non-negative integer. In
                        // collected mode only the first row sets it, because a single send covers
                        // all rows.
                        if (sendPerRow || partition == -1)
                        {
                            try
                            {
                                partition = currentValue.toInt(-1);
                            }
                            catch (Exception ex)
                            {
                                throw ExceptionFactory.wrap(ex);
                            }
                            // toInt falls back to -1, so a cell with no value is rejected here
                            // along with real negative numbers.
                            if (partition <= -1)
                            {
                                throw ExceptionFactory.create(MessageFormatter.message("Cannot perform INSERT using a negative Partition").withCode(
                                    393220).build());
                            }
                        }
                        else
                        {
                            // Later rows in collected mode must repeat the partition or leave it
                            // empty, which toInt turns into -1. For example, with a first row of
                            // 2, a later 3 fails and a later NULL passes.
                            int tmpPartition;
                            try
                            {
                                tmpPartition = currentValue.toInt(-1);
                            }
                            catch (Exception ex)
                            {
                                throw ExceptionFactory.wrap(ex);
                            }
                            if (tmpPartition != partition && tmpPartition != -1)
                            {
                                throw ExceptionFactory.create(MessageFormatter.message("When using {0}, all partition values must be the same",
                                    new Object[]{this.valueWriter.getModeName()})
                                            .withCode(393220).build());
                            }
                        }
                        // The Partition column is not passed on to key or value writing.
                        continue;
                    }

                    // Check if this particular column is being used as a key (via Avro metadata
                    // or the MessageKeyColumn setting).  SR Avro keys can be complex types (nested
                    // records), so a column can feed the key via prefix match (target=Address,
                    // column=Address.City) in addition to exact matches.
                    boolean hasKeyInfo = schema.hasColumn(name);
                    // The schema marks key columns through the other:inkey property. A missing
                    // value parses as false.
                    boolean isAvroKeyColumn = hasKeyInfo && StringUtil.parseBoolean(schema.getColumnProperty(name, "other:inkey"), false);
                    // Without schema info, columns named by the MessageKeyColumn setting feed the key.
                    if (!hasKeyInfo && (this.keyWriter != null) && !(StringUtil.isEmpty(this.messageKeyColumn)))
                    {
                        // For example, with MessageKeyColumn=Address the columns Address and
                        // Address.City match but AddressLine does not, because the prefix includes
                        // the dot.
                        isAvroKeyColumn = ((StringUtil.equalsIgnoreCase(name, this.messageKeyColumn)) ||
                            (StringUtil.startsWith(name, this.messageKeyColumn + ".", true)))?true:false;
                    }

                    // If this column matches a keyTargets entry (exact or as a prefix for object targets),
                    // remember the target so the serializer can route matches into the key writer.
                    String matchedKeyTarget = null;
                    boolean matchedIsExact = false;
                    // Target routing only looks at columns not already marked as key columns.
                    // Targets are tried in order, each first for an exact name and then as a
                    // dotted prefix, and the first hit wins.
                    if (keyTargets != null && !isAvroKeyColumn)
                    {
                        for (int k = 0; k < keyTargets.length; ++k)
                        {
                            if (StringUtil.equalsIgnoreCase(keyTargets[k], name))
                            {
                                matchedKeyTarget = keyTargets[k];
                                matchedIsExact = true;
                                keyTargetsMatched[k] = true;
                                break;
                            }
                            if (StringUtil.startsWith(name, keyTargets[k] + ".", true))
                            {
                                matchedKeyTarget = keyTargets[k];
                                matchedIsExact = false;
                                keyTargetsMatched[k] = true;
                                break;
                            }
                        }
                    }
                    boolean isRuntimeKeyColumn = (matchedKeyTarget != null);

                    // NULL cells reach the writers as null rather than as text.
                    String currentValueStr = (isNull ? null : currentValue.getString(null));
                    // A value ending in "#temp" is taken as a temporary-table name and expanded by
                    // writeNestedFields instead of being written as one field.
                    boolean isArray = StringUtil.endsWith(currentValue.getString(null), "#temp", false);
                    // Without a key writer, matched columns are not written to any key and only
                    // reach the value body below.
                    if ((isAvroKeyColumn || isRuntimeKeyColumn) && (this.keyWriter != null))
                    {
                        // Strip the target prefix from the column name so the key object only contains the target's
                        // fields (avoids redundant duplication when target is an object and columns are dotted,
                        // e.g. target=Address, columns=Address.City yields key={"City":"..."} not
                        // key={"Address":{"City":"..."}}).
                        String keyName;
                        if (isAvroKeyColumn)
                        {
                            keyName = name;
                            if (StringUtil.startsWith(name, this.messageKeyColumn + ".", true))
                            {
                                // A schema-flagged key column that is a dotted child of
                                // MessageKeyColumn drops the prefix plus the dot; with
                                // MessageKeyColumn=Address, the column Address.City becomes the
                                // key field City. Other key columns keep their names.
                                keyName = name.substring((this.messageKeyColumn.length() + 1));
                            }
                        }
                        else
                        {
                            // For example, target Address with column Address.City gives City, and
                            // an exact target Customer.Age gives Age.
                            keyName = this.stripPrefix(matchedKeyTarget, name, matchedIsExact);
                            // Reject case-insensitive collisions among stripped key field names
                            // (e.g. targets Address and address both expanding Address.City produces key
                            // fields City / city).
                            if (this.containsColumn(columnObjectNames, keyName))
                            {
                                throw ExceptionFactory.create(MessageFormatter.message(
                                    "MessageKeyColumn produced a duplicate key field {0}; use distinct targets",
                                    keyName).build());
                            }
                            // Only target-routed names are recorded. Schema-flagged or
                            // setting-matched key columns are not checked for collisions.
                            columnObjectNames.add(keyName);
                        }
                        if (!isArray)
                        {
                            // The field's JSON type comes from the constant's ValueType through
                            // toJsonType, so a NUMBER literal is written as "number".
                            this.keyWriter.writeField(keyName, currentValueStr, this.toJsonType(currentValue.getType()));
                        }
                        else
                        {
                            this.writeNestedFields(this.keyWriter, keyName, currentValueStr);
                        }
                        // sentKey decides whether this row's send carries key bytes, and
                        // sentAnyKey decides the same for the collected send.
                        sentKey = true;
                        sentAnyKey = true;
                    }
                    // Key-only columns are left out of the Value body
                    if ((!isAvroKeyColumn) && (this.valueWriter != null))
                    {
                        // Columns routed to the key by a MessageKeyColumn target are still written
                        // to the value. Only schema-flagged or setting-matched key columns are
                        // left out.
                        if (isArray)
                        {
                            this.writeNestedFields(this.valueWriter, name, currentValueStr);
                        }
                        else
                        {
                            this.valueWriter.writeField(name, currentValueStr, this.toJsonType(currentValue.getType()));
                        }
                    }
                }
            }
            // Verify every auto-expand target matched at least one column in this row.  A target that
            // matched nothing is a client error rather than a silent key omission.
            if (keyTargets != null)
            {
                // Runs after the column loop because a prefix target can be satisfied by any
                // column in the row. For example, a target Adress with no Adress column fails
                // here.
                for (int k = 0; k < keyTargets.length; ++k)
                {
                    if (!keyTargetsMatched[k])
                    {
                        throw ExceptionFactory.create(MessageFormatter.message(
                            "MessageKeyColumn target {0} did not match any column in the INSERT statement",
                            keyTargets[k]).build());
                    }
                }
            }
            // The constant key value is written last, as an unnamed string field after any
            // target-routed key fields.
            if (hasKeyValue && (!keyValueIsNull) && (this.keyWriter != null))
            {
                this.keyWriter.writeField("", keyValue, "string");
                sentKey = true;
                sentAnyKey = true;
            }
            if (this.keyWriter != null)
            {
                // endRecord closes the row's record in each writer in both modes. In collected
                // mode the writers keep gathering records until the final toBytes.
                this.keyWriter.endRecord();
            }
            if (this.valueWriter != null)
            {
                this.valueWriter.endRecord();
            }
            if (sendPerRow)
            {
                // A row that wrote no key field sends null key bytes, even when a key writer
                // exists.
                byte[] keyBytes = (this.keyWriter != null && sentKey)?this.keyWriter.toBytes():null;
                byte[] valueBytes = (this.valueWriter == null)?null:this.valueWriter.toBytes();
                writer.send(this.topicInfo.topicName, partition, keyBytes, valueBytes);
                // Each send yields one result row whose Output column holds the value bytes
                // converted to text.
                Row r = ResultRowFactory.create();
                r.set("Output", StringUtil.bytesToString(valueBytes));
                this.results.add(r);
            }
            ++currentRow;
        }
        if (!sendPerRow)
        {
            // Collected mode sends once after all rows, using the partition fixed by the first
            // row. Key bytes are included when any row wrote a key field.
            byte[] keyBytes = (this.keyWriter != null && sentAnyKey)?this.keyWriter.toBytes():null;
            byte[] valueBytes = (this.valueWriter == null)?null:this.valueWriter.toBytes();
            writer.send(this.topicInfo.topicName, partition, keyBytes, valueBytes);
            Row r = ResultRowFactory.create();
            r.set("Output", StringUtil.bytesToString(valueBytes));
            this.results.add(r);
        }
    }

    // A value ending in #temp names a temporary table; its rows are written as indexed nested fields
    // of the field name.
    private void writeNestedFields(MessageWriter writer, String name, String table) throws CommandException
    {
        // Fetches the temporary tables from the settings on each call and stores them in the
        // inherited field before opening the cursor.
        this.tempTables = this.settings.getTempTables();
        RowCursor cursor;
        try
        {
            // The field value is parsed as a table name and its name part is opened. Any failure
            // while opening is wrapped as a CommandException.
            cursor = this.tempTables.open(TableName.parse(table).getName());
        }
        catch (Exception ex)
        {
            throw ExceptionFactory.wrap(ex);
        }
        // A null cursor writes nothing for this field.
        if (cursor != null)
        {
            String[] columns = cursor.getColumnNames();
            int index = 0;
            while (cursor.next())
            {
                for (String column : columns)
                {
                    String value = cursor.getString(cursor.findColumn(column));
                    // Each cell becomes name.column at the row's index. For example, name Items
                    // over a two-row table with columns Sku and Qty writes Items.Sku and Items.Qty
                    // at index 0, then at index 1. Every cell is typed "string", since
                    // toJsonType(UNKNOWN) gives "string".
                    writer.writeIndexedField(name + "." + column, value, this.toJsonType(ValueType.UNKNOWN), index);
                }
                index++;
            }
        }
    }

    /**
     * Reads rows from a cursor, writes each row's columns to the key and value writers, and
     * records a Row@Id and Success result for each row. With bulk mode on, every row goes into one
     * value-only message sent at the end. Otherwise each row is sent as it is read.
     */
    @Override
    public void insertBulkRows(RowCursor reader) throws CommandException
    {
        // Bulk mode needs UseBulkMessages on and the Avro format flag off.
        boolean bulk = this.settings.getBoolean("UseBulkMessages", false) && !this.settings.getBoolean("UseConfluentAvroFormat", false);

        this.rowResults = new Vector<>();
        // Maps a reader column index to a JSON type. It is filled only while typesArePending is
        // true, which means during the first row.
        Hashtable<Integer, String> typeTable = new Hashtable<>();
        boolean typesArePending = true;

        RecordWriter writer = RecordWriter.create(this.settings);
        ColumnBuilder builder = ColumnBuilder.create(this.settings, this.context);
        this.topicInfo = (TopicInfo)ColumnLayout.fromTable(KafkaRecordReader.resolveTable(this.settings, this.statement));

        int partition = -1;
        // Bulk mode builds no key writer, so schema-flagged and setting-matched key columns are
        // not written to any key in that mode.
        if (!bulk)
        {
            this.keyWriter = this.createWriterFor(builder, true);
        }
        else
        {
            this.keyWriter = null;
        }
        this.valueWriter = this.createWriterFor(builder, false);
        // loadedColumns and loadedMetadata are parallel arrays indexed by c. A metadata entry may
        // be null, which switches key detection to the MessageKeyColumn setting.
        ColumnMapping columnMap = new ColumnMapping(reader, statement.getData().getTable().getAll(), statement.getData().getColumns(), statement.getData().getSource(), this.settings, true);
        String[] loadedColumns = columnMap.columnNames;
        ColumnMetadata[] loadedMetadata = columnMap.columnMetadata;

        // Look for special columns from the column list and note if they exist or not:
        int keyColumnIndex = -1;
        int keyValueIndex = -1;
        int keyTypeIndex = -1;
        for (int c = 0; c < loadedColumns.length; ++c)
        {
            if (StringUtil.equalsIgnoreCase(loadedColumns[c], "MessageKeyColumn"))
            {
                keyColumnIndex = c;
            }
            else if (StringUtil.equalsIgnoreCase(loadedColumns[c], "MessageKeyColumnValue"))
            {
                keyValueIndex = c;
            }
            else if (StringUtil.equalsIgnoreCase(loadedColumns[c], "MessageKeyType"))
            {
                keyTypeIndex = c;
            }
        }
        boolean hasKeyColumn = (keyColumnIndex >= 0);
        boolean hasKeyValue = (keyValueIndex >= 0);
        boolean isKeyPerStatement = (hasKeyColumn || hasKeyValue);
        if ((keyTypeIndex >= 0) && (!isKeyPerStatement))
        {
            throw ExceptionFactory.create(MessageFormatter.message("MessageKeyType was specified without MessageKeyColumn or MessageKeyColumnValue").build());
        }

        if (isKeyPerStatement)
        {
            if (bulk)
            {
                throw ExceptionFactory.create(MessageFormatter.message("Per-statement message keys are not supported when UseBulkMessages=true").build());
            }
            if (keyTypeIndex >= 0)
            {
                this.checkPerStatementKeys(hasKeyColumn, hasKeyValue);
            }
            else
            {
                this.initKeyWriter(hasKeyColumn, hasKeyValue);
            }
        }

        if ((keyTypeIndex < 0) && (this.keyWriter == null) && (this.valueWriter == null))
        {
            throw ExceptionFactory.create(MessageFormatter.message("SerializationFormat=Auto is only supported for INSERT when using TypeDetectionScheme=SchemaRegistry").build());
        }

        String perStatementKeyType = null;
        int currentRow = 0;
        Row rowResult = null;
        int id = -1;

        while (reader.next())
        {
            String[] keyTargets = null;
            if (hasKeyColumn)
            {
                // Targets come from this row's MessageKeyColumn cell, so each row can route
                // different columns.
                keyTargets = this.splitColumns(reader.getString(reader.findColumn(loadedColumns[keyColumnIndex])));
            }

            boolean keyValueIsNull = false;
            String keyValue = null;
            if (hasKeyValue)
            {
                keyValue = reader.getString(reader.findColumn(loadedColumns[keyValueIndex]));
                // A null string from the reader marks a NULL key value, and such a row adds no
                // constant key field.
                keyValueIsNull = (keyValue == null);
            }

            if (keyTypeIndex >= 0)
            {
                String keyTypeStr = reader.getString(reader.findColumn(loadedColumns[keyTypeIndex]));
                if (perStatementKeyType == null)
                {
                    SerializationFormat keySerFormat = this.parseKeyType(keyTypeStr);
                    if (keySerFormat == SerializationFormat.UNKNOWN)
                    {
                        throw ExceptionFactory.create(MessageFormatter.message("MessageKeyType must be set to a non-Null value to specify a message key in an INSERT statement").build());
                    }
                    if (hasKeyValue)
                    {
                        if ((!SerializationHelper.isWholeMessage(keySerFormat)) || (keySerFormat == SerializationFormat.BINARY))
                        {
                            throw ExceptionFactory.create(MessageFormatter.message("MessageKeyColumnValue requires a primitive MessageKeyType; {0} is not supported",
                                SerializationHelper.formatName(keySerFormat)).build());
                        }
                    }
                    if ((keySerFormat == SerializationFormat.AVRO) && this.isRowScanScheme())
                    {
                        throw ExceptionFactory.create(MessageFormatter.message("A Schema Registry must be set to use a MessageKeyType of AVRO.").build());
                    }
                    this.keyWriter = this.createWriter(keySerFormat);
                    perStatementKeyType = keyTypeStr;
                }
                else if ((keyTypeStr == null) || (!StringUtil.equalsIgnoreCase(keyTypeStr, perStatementKeyType)))
                {
                    String displayKeyType = (keyTypeStr == null) ? "NULL" : keyTypeStr;
                    throw ExceptionFactory.create(MessageFormatter.message(
                        "All rows in a multi-row INSERT must use the same MessageKeyType; expected '{0}' (from row 1) but row {1} specified '{2}'",
                        perStatementKeyType, "" + (currentRow + 1), displayKeyType).build());
                }
            }

            // Matched flags for auto-expand key targets.  A target that matched nothing in this row
            // is a client error (see writeRows for details).
            boolean[] keyTargetsMatched = (keyTargets == null) ? null : new boolean[keyTargets.length];

            Vector<String> columnObjectNames = new Vector<>();
            boolean sentKey = false;
            for (int c = 0; c < loadedColumns.length; ++c)
            {
                String currentColName = loadedColumns[c];
                ColumnMetadata currentColMeta = loadedMetadata[c];
                if ((c == keyColumnIndex) || (c == keyValueIndex) || (c == keyTypeIndex))
                {
                    // Special key columns are handled outside this loop.
                }
                else
                {
                    // Check if this particular column is being used as a key (via Avro metadata
                    // or the MessageKeyColumn setting).  SR Avro keys can be complex types (nested
                    // records), so a column can feed the key via prefix match (target=Address,
                    // column=Address.City) in addition to exact matches.
                    boolean avroKeyExists = (currentColMeta != null) && StringUtil.parseBoolean(currentColMeta.getAttribute("other:inkey"), false);
                    // Without metadata, a column equal to MessageKeyColumn or a dotted child of it
                    // feeds the key. This applies only when a key writer exists.
                    if ((currentColMeta == null) && (this.keyWriter != null) && !(StringUtil.isEmpty(this.messageKeyColumn)))
                    {
                        avroKeyExists = (StringUtil.equalsIgnoreCase(currentColName, this.messageKeyColumn) ||
                            (StringUtil.startsWith(currentColName, this.messageKeyColumn + ".", true)))?true:false;
                    }
                    // The Partition column selects the target partition and is not written as a field.
                    if (StringUtil.equalsIgnoreCase(currentColName, "Partition"))
                    {
                        int index = reader.findColumn(currentColName);
                        // Non-bulk mode resets partition to -1 after each send, so each row uses
                        // its own value. In bulk mode the first value other than -1 sets it. For
                        // example, rows giving -1, 4, 4 send to partition 4, while -1, 4, 5 fails
                        // on the third row.
                        if (partition == -1)
                        {
                            // The first value seen sets the partition.
                            partition = StringUtil.parseInt(reader.getString(index), -1);
                        }
                        else
                        {
                            int tmpPartition = StringUtil.parseInt(reader.getString(index), -1);
                            if (tmpPartition != partition && tmpPartition != -1)
                            {
                                throw ExceptionFactory.create(MessageFormatter.message("When using UseBulkMessages, all partitions in a batch must be the same")
                                        .withCode(393220).build());
                            }
                        }
                        continue;
                    }
                    // Write out the column into the appropriate section (Key and/or Value)
                    int valueIndex = reader.findColumn(currentColName);
                    String currentColValueStr = reader.getString(valueIndex);

                    // Field types are guessed from the first row only.
                    if (typesArePending)
                    {
                        // The type detected from the first row's text is reused for that reader
                        // index in every later row, whatever those later values look like.
                        typeTable.put(valueIndex, this.detectType(currentColValueStr));
                    }
                    String matchedKeyTarget = null;
                    boolean matchedIsExact = false;
                    if (keyTargets != null && !avroKeyExists)
                    {
                        for (int k = 0; k < keyTargets.length; ++k)
                        {
                            if (StringUtil.equalsIgnoreCase(keyTargets[k], currentColName))
                            {
                                matchedKeyTarget = keyTargets[k];
                                matchedIsExact = true;
                                keyTargetsMatched[k] = true;
                                break;
                            }
                            if (StringUtil.startsWith(currentColName, keyTargets[k] + ".", true))
                            {
                                matchedKeyTarget = keyTargets[k];
                                matchedIsExact = false;
                                keyTargetsMatched[k] = true;
                                break;
                            }
                        }
                    }
                    boolean isRuntimeKeyColumn = (matchedKeyTarget != null);
                    if ((avroKeyExists || isRuntimeKeyColumn) && (this.keyWriter != null))
                    {
                        // Strip the target prefix so avroKey-with-dotted-names does not duplicate the
                        // object name.
                        String keyName;
                        if (avroKeyExists)
                        {
                            keyName = currentColName;
                            if (StringUtil.startsWith(currentColName, this.messageKeyColumn + ".", true))
                            {
                                keyName = currentColName.substring((this.messageKeyColumn.length() + 1));
                            }
                        }
                        else
                        {
                            keyName = this.stripPrefix(matchedKeyTarget, currentColName, matchedIsExact);
                            if (this.containsColumn(columnObjectNames, keyName))
                            {
                                throw ExceptionFactory.create(MessageFormatter.message(
                                    "MessageKeyColumn produced a duplicate key field {0}; use distinct targets",
                                    keyName).build());
                            }
                            columnObjectNames.add(keyName);
                        }
                        // The key field uses the type detected for this column in the first row.
                        this.keyWriter.writeField(keyName, currentColValueStr, typeTable.get(valueIndex));
                        sentKey = true;
                    }
                    // Key-only columns are left out of the Value body
                    if ((!avroKeyExists) && (this.valueWriter != null))
                    {
                        String fieldName = currentColName;
                        if (currentColMeta != null)  // Columns may lack metadata
                        {
                            // The value field takes the metadata name when metadata exists, and
                            // otherwise keeps the loaded column name.
                            fieldName = currentColMeta.getName();
                        }
                        this.valueWriter.writeField(fieldName, currentColValueStr, typeTable.get(valueIndex));
                    }
                }
            }
            // Verify every auto-expand target matched at least one column in this row (see matching
            // logic in writeRows above for rationale).
            if (keyTargets != null)
            {
                for (int k = 0; k < keyTargets.length; ++k)
                {
                    if (!keyTargetsMatched[k])
                    {
                        throw ExceptionFactory.create(MessageFormatter.message(
                            "MessageKeyColumn target {0} did not match any column in the INSERT statement",
                            keyTargets[k]).build());
                    }
                }
            }

            if (hasKeyValue && (!keyValueIsNull) && (this.keyWriter != null))
            {
                this.keyWriter.writeField("", keyValue, "string");
                sentKey = true;
            }

            if (this.keyWriter != null)
            {
                this.keyWriter.endRecord();
            }
            if (this.valueWriter != null)
            {
                this.valueWriter.endRecord();
            }
            // A result row is added before the send, and its Row@Id counts from 0 because id
            // starts at -1 and is incremented before use.
            rowResult = ResultRowFactory.create();
            rowResult.set("Row@Id", "" + ++id);
            rowResult.set("Success", "true");
            this.rowResults.add(rowResult);

            if (!bulk)
            {
                byte[] keyBytes = (this.keyWriter != null && sentKey)?this.keyWriter.toBytes():null;
                byte[] valueBytes = (this.valueWriter != null)?this.valueWriter.toBytes():null;
                writer.send(this.topicInfo.topicName, partition, keyBytes, valueBytes);
                // Resetting here makes the next row's Partition column start fresh instead of
                // being compared with this row's value.
                partition = -1;
            }
            ++currentRow;
            // After the first row, the types in typeTable are fixed for the rest of the cursor.
            typesArePending = false;
        }
        if (bulk)
        {
            byte[] valueBytes = (this.valueWriter != null)?this.valueWriter.toBytes():null;
            // The single bulk message carries no key, which matches the absent key writer in bulk
            // mode.
            writer.send(this.topicInfo.topicName, partition, null, valueBytes);
        }

        // Only Row@Id is declared as a result column.
        this.resultColumns = new ColumnMetadata[]
        {
            new ColumnMetadata("Row@Id", java.sql.Types.VARCHAR, 32)
        };
    }

    /**
     * Rules shared by both key-setup paths. MessageKeyColumn and MessageKeyColumnValue exclude
     * each other, and topics with a registered key schema refuse per-statement keys. topicInfo
     * must already be assigned.
     */
    private void checkPerStatementKeys(boolean hasKeyColumn, boolean hasKeyValue) throws CommandException
    {
        if (hasKeyColumn && hasKeyValue)
        {
            throw ExceptionFactory.create(MessageFormatter.message(
                "Cannot specify both MessageKeyColumn and MessageKeyColumnValue in the same INSERT statement").build());
        }
        if (this.topicInfo.keySchema != null)
        {
            throw ExceptionFactory.create(MessageFormatter.message(
                "Per-statement message keys are not supported for topics with a registered key schema").build());
        }
    }

    /**
     * Builds the key writer from the MessageKeyType setting. It applies the same format checks as
     * the per-row MessageKeyType path in both row methods.
     */
    private void initKeyWriter(boolean hasKeyColumn, boolean hasKeyValue) throws CommandException
    {
        this.checkPerStatementKeys(hasKeyColumn, hasKeyValue);
        SerializationFormat keySerFormat = this.getMessageKeyType();
        if (keySerFormat == SerializationFormat.UNKNOWN)
        {
            throw ExceptionFactory.create(MessageFormatter.message(
                "MessageKeyType must be set to a non-Null value to specify a message key in an INSERT statement").build());
        }
        if (hasKeyValue)
        {
            if ((!SerializationHelper.isWholeMessage(keySerFormat)) || (keySerFormat == SerializationFormat.BINARY))
            {
                throw ExceptionFactory.create(MessageFormatter.message(
                    "MessageKeyColumnValue requires a primitive MessageKeyType; {0} is not supported",
                    SerializationHelper.formatName(keySerFormat)).build());
            }
        }
        if ((keySerFormat == SerializationFormat.AVRO) && this.isRowScanScheme())
        {
            throw ExceptionFactory.create(MessageFormatter.message("A Schema Registry must be set to use a MessageKeyType of AVRO.").build());
        }
        this.keyWriter = this.createWriter(keySerFormat);
    }

    private SerializationFormat getMessageKeyType() throws CommandException
    {
        // A missing setting becomes "null", which parseKeyType maps to UNKNOWN, and initKeyWriter
        // then rejects that value.
        String keyTypeStr = StringUtil.orDefault(this.settings.getProperty("MessageKeyType"), "null");
        return this.parseKeyType(keyTypeStr);
    }

    private SerializationFormat parseKeyType(String keyTypeStr) throws CommandException
    {
        // Null, empty or "null" in any case return UNKNOWN without an error. Any other name must
        // parse to a known format or the method throws.
        if (StringUtil.isEmpty(keyTypeStr) || (StringUtil.equalsIgnoreCase(keyTypeStr, "null")))
        {
            return SerializationFormat.UNKNOWN;
        }
        SerializationFormat keySerFormat = SerializationHelper.parseFormat(keyTypeStr);
        if (keySerFormat == SerializationFormat.UNKNOWN)
        {
            throw ExceptionFactory.create(MessageFormatter.message(
                "Unrecognized MessageKeyType '{0}'; set MessageKeyType to a supported format (e.g. String, JSON, Avro)",
                keyTypeStr).build());
        }
        return keySerFormat;
    }

    /**
     * Builds a per-statement key writer. Unlike createWriterFor, it reads no schema attributes and
     * sets no registry schema; an Avro writer only receives the format flag.
     */
    private MessageWriter createWriter(SerializationFormat format) throws CommandException
    {
        String charset = StringUtil.orDefault(this.settings.getProperty("charset"), "utf-8");
        boolean bulk = this.settings.getBoolean("UseBulkMessages", false);
        MessageWriter w = MessageWriter.create(this.context, format, charset, bulk);
        if (format == SerializationFormat.AVRO)
        {
            ((AvroMessageWriter)w).setConfluentFormat(this.settings.getBoolean("UseConfluentAvroFormat", false));
        }
        return w;
    }

    /**
     * Returns null when the text is empty or splitting yields no parts, so callers treat both
     * cases as having no targets.
     */
    private String[] splitColumns(String keyColumns)
    {
        if (StringUtil.isEmpty(keyColumns))
        {
            return null;
        }
        String[] parts = StringUtil.split(keyColumns, true, ',', false, true);
        return ((parts == null) || (parts.length == 0))?null:parts;
    }

    private static String getValueOrNull(ConstantValue cv) throws CommandException
    {
        // Maps a NULL constant to null and reads any other constant as text.
        return cv.getType() == ValueType.NULL ? null : cv.getString(null);
    }

    // Returns the key-record field name for a matched column.  Auto-expand target (prefix match on a
    // dotted column like Address.City) -> "City" (dotted logical name); exact-match target (primitive
    // like Age) -> "Age".
    private String stripPrefix(String matchedTarget, String column, boolean exactMatch)
    {
        if (exactMatch)
        {
            // An exact match keeps only the last dotted segment of the target, so Address.City
            // gives City and Age stays Age.
            String[] parts = StringUtil.split(matchedTarget, false, '.', false, false);
            return parts[parts.length - 1];
        }
        // A prefix match drops the target and its dot, so target Address with column Address.City
        // gives City.
        return column.substring((matchedTarget.length() + 1));
    }

    // Case-insensitive scan for a prior occurrence of keyName in keyColumnNames.  Guards against
    // duplicate key fields produced when two targets overlap (e.g. Address and address) so the
    // writer does not build a record with duplicate names.
    private boolean containsColumn(Vector<String> keyColumnNames, String keyName)
    {
        for (int i = 0; i < keyColumnNames.size(); ++i)
        {
            if (StringUtil.equalsIgnoreCase(keyColumnNames.get(i), keyName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BOOLEAN and NUMBER map to their own JSON types. Every other value type, including any
     * not listed, is written as "string".
     */
    private String toJsonType(ValueType in)
    {
        switch (in)
        {
        case UNKNOWN:
        case NULL:
        case STRING:
        case DATETIME:
        case BINARY:
            return "string";
        case BOOLEAN:
            return "boolean";
        case NUMBER:
            return "number";
        default:
            return "string";
        }
    }

    // Guesses a JSON type from a text value: number, then boolean, else string.
    private String detectType(String value)
    {
        String result = "string";
        try
        {
            StringUtil.parseDouble(value, -1.0);
            result = "number";
        }
        catch (Exception ex) {}
        try
        {
            // The boolean check only runs when the number check did not already set the result.
            if (StringUtil.equalsIgnoreCase(result, "string"))
            {
                StringUtil.parseBoolean(value, false);
                result = "boolean";
            }
        }
        catch (Exception ex) {}
        return result;
    }

    // True when TypeDetectionScheme is RowScan.
    private boolean isRowScanScheme()
    {
        return SerializationHelper.parseTypeDetectionScheme(this.settings.getProperty("TypeDetectionScheme")) == TypeDetectionScheme.RowScan;
    }

    /**
     * Chooses the key or value format from the resolved-format attributes on the schema's first
     * column and falls back to the settings when that format is UNKNOWN. For the key it returns
     * null when MessageKeyType is missing or "null".
     */
    private MessageWriter createWriterFor(ColumnBuilder builder, boolean forKey) throws CommandException
    {
        String charset = StringUtil.orDefault(this.settings.getProperty("charset"), "utf-8");
        boolean bulk = this.settings.getBoolean("UseBulkMessages", false);
        boolean useConfluentFormat = this.settings.getBoolean("UseConfluentAvroFormat", false);

        ColumnMetadata valueColumn = this.schema.getColumn(0);
        String colMetaName = (forKey) ? "other:resolvedkeyformat" : "other:resolvedformat";
        // The registry schema is resolved whenever the topic has a schema for this part, whatever
        // the format, but it is applied only to an Avro writer.
        boolean useSchemaRegistry = ((forKey) ? (this.topicInfo.keySchema != null) : (this.topicInfo.valueSchema != null));
        SerializationFormat serFormat = SerializationHelper.parseFormat(valueColumn.getAttribute(colMetaName));
        SchemaReference ref = null;
        if (useSchemaRegistry)
        {
            ref = builder.resolveSchema(this.topicInfo, forKey);
        }

        if (serFormat == SerializationFormat.UNKNOWN)
        {
            if (forKey)
            {
                String keyFormat = StringUtil.orDefault(this.settings.getProperty("MessageKeyType"), "null");
                // Returning null here leaves the statement without a key writer unless
                // per-statement key columns supply one.
                if (StringUtil.equalsIgnoreCase(keyFormat, "null"))
                {
                    return null; // No key format configured.
                }
                serFormat = SerializationHelper.parseFormat(keyFormat);

                if (serFormat == SerializationFormat.UNKNOWN)
                {
                    throw ExceptionFactory.create(MessageFormatter.message("Could not determine correct MessageKeyType. Please set MessageKeyType to a specific type (not Auto) to INSERT into this topic.").build());
                }
            }
            else
            {
                // A missing SerializationFormat setting is parsed as "AUTO". Any value that parses
                // as UNKNOWN is rejected here.
                String stringFormat = StringUtil.orDefault(this.settings.getProperty("SerializationFormat"), "AUTO");
                serFormat = SerializationHelper.parseFormat(stringFormat);
                if (serFormat == SerializationFormat.UNKNOWN)
                {
                    throw ExceptionFactory.create(MessageFormatter.message("Could not determine correct SerializationFormat. Please set SerializationFormat to a specific format (not AUTO) to INSERT into this topic.").build());
                }
            }
        }

        MessageWriter writer = MessageWriter.create(this.context, serFormat, charset, bulk);
        // Only Avro writers get the format flag and the resolved schema reference. Other formats
        // use the writer exactly as MessageWriter.create returns it.
        if (serFormat == SerializationFormat.AVRO)
        {
            AvroMessageWriter avroWriter = (AvroMessageWriter)writer;
            avroWriter.setConfluentFormat(useConfluentFormat);
            if (ref != null)
            {
                avroWriter.setSchema(ref);
            }
        }
        return writer;
    }
}
