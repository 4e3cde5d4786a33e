/*
 * Handles CREATE TABLE by turning a parsed table definition into a Kafka topic plus cached column
 * metadata. execute reads the connection from the command context, rejects the call when schema
 * merge mode is on, and brackets the work between SerializationHelper.begin and end. Under the
 * SchemaRegistry detection scheme it first registers an Avro schema built by avroSchemaOf. It then
 * creates the topic through an AdminClient unless a mock consumer is configured, and finally
 * refreshes the metadata cache, using columnsFor and buildColumn to precompute columns for the
 * RowScan and None schemes.
 */
package BelmeVo;

import org.apache.kafka.clients.admin.AdminClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class CreateTableCommand implements SqlCommand
{
  @Override
  public String getName ( )
  {
    return null;
  }

  @Override
  public void execute ( CommandContext ctx )
  throws CommandException
  {
    // Settings
    ConnectionContext conn;
    String typeScheme;
    Properties config;
    int partitions;
    int replicationFactor;
    boolean errorOnExisting;
    boolean ignoreExisting;
    boolean mock;
    boolean okay = true;

    // Fails with ClassCastException if the connection attribute holds any other type.
    conn = (ConnectionContext) ctx.getAttribute("connection");
    
    KafkaSettings.validateSchemaRegistryOnly(conn, false);
    
    // Any merge mode other than None aborts before any schema or topic is touched.
    if (MergeModeHelper.getMergeMode(conn) != SchemaMergeMode.None)
    {
      throw ExceptionFactory.create
      ( MessageFormatter.message
        ( "Operation {0} not supported when SchemaMergeMode is enabled"
        , "CREATE TABLE"
        ) .build()
      );
    }

    QueryStatement query = (QueryStatement) ctx.getAttribute("query");
    // Statements that are not table definitions fall through, and execute returns without doing
    // anything.
    if ( query.getStatement() instanceof TableDefinition )
    {
      // begin is paired with end in the finally block, so end runs even when registration, topic
      // creation or caching throws.
      SerializationHelper.begin(ctx);
      try
      {
        TableDefinition table = query.getTableDefinition();
  
        String topic = table.getName();
  
  
        typeScheme = conn.getProperty("TypeDetectionScheme");
        // Registration happens before the topic is created, and the schema is registered under the
        // table name, which is also used as the topic name.
        if ( StringUtil.equalsIgnoreCase(typeScheme, "SchemaRegistry") )
        {
          MergeModeHelper.getRegistry(ctx).registerSchema
          ( topic
          , avroSchemaOf(table)
          , SchemaType.AVRO
          );
        }
        
        config = KafkaSettings.buildProducerProperties(conn);
        // Defaults are 1 partition, replication factor 3, and ErrorOnCreateExisting false.
        partitions
          = StringUtil.toInt(conn.getProperty("CreateTablePartitions"), 1);
        replicationFactor 
          = StringUtil.toInt(conn.getProperty("CreateTableReplicationFactor"), 3);
        errorOnExisting
          = StringUtil.toBoolean(conn.getProperty("ErrorOnCreateExisting"), false);
        // An existing topic is tolerated whenever the registry scheme is used, whatever
        // ErrorOnCreateExisting says. For example, RowScan with ErrorOnCreateExisting=true gives
        // ignoreExisting false, while SchemaRegistry with the same setting gives true.
        ignoreExisting = StringUtil.equalsIgnoreCase(typeScheme, "SchemaRegistry")
                       || !errorOnExisting;
  
        // With a mock consumer no topic is created.
        mock = StringUtil.toBoolean(conn.getProperty("UseMockConsumer"), false);
        // okay starts true, so with a mock consumer the cache below is updated as if the topic had
        // been created.
        if ( !mock )
        {
          // try-with-resources closes the admin client after the single createTopic call.
          // Exceptions from creation are outside the inner catch below, so they propagate without
          // ExceptionFactory.wrap.
          try ( AdminClient adminClient = KafkaSettings.createAdminClient(config, conn) )
          {
            okay = TopicCreator.createTopic
            (adminClient, topic, partitions, replicationFactor, ignoreExisting);
          }
        }
        
        try
        {
          MetadataCache cache = conn.getMetadataCache();
          if ( cache != null )
          {
            // The same normalized key is used both to remove the table entry and to store its
            // columns.
            TableKey tableKey = TableKey . of(conn.getCatalog(), conn.getSchema(), topic) . normalized();

            // Stale entries are dropped when the registry is used or topic creation returned true.
            // The entry keyed by the connection's catalog and schema is removed along with the
            // table entry.
            if ( StringUtil.equalsIgnoreCase(typeScheme, "SchemaRegistry") || okay )
            {
              cache.removeSchema(new SchemaKey(conn.getCatalog(), conn.getSchema(), null));
              cache.removeTable(tableKey);
            }
            
            // Only the RowScan and None schemes get precomputed columns, and only after a
            // successful creation; other schemes just have the cache entries cleared.
            if
            ( StringUtil.equalsIgnoreCase(typeScheme, "RowScan")
              || StringUtil.equalsIgnoreCase(typeScheme, "None")
            ) {
              if ( okay )
              {
                cache.putColumns( tableKey, columnsFor(conn, table) );
              }
            }
          }
        }
        catch (Exception ex)
        {
          // Any failure while updating the cache is rethrown through ExceptionFactory.wrap.
          throw ExceptionFactory.wrap(ex);
        }
      }
      finally
      {
        SerializationHelper.end();
      }
    }
  }

  /**
   * Builds the columns in a fixed order: value columns, then the optional key column, then
   * Partition, Offset and Timestamp. Each index is the list size before the add, so indices run
   * from 0 without gaps. For a two-column table with no key and metadata exposed, the columns get
   * 0 and 1 and the metadata columns get 2, 3 and 4.
   */
  private ColumnMetadata[] columnsFor
  ( ConnectionContext conn
  , TableDefinition table
  )
  throws CommandException
  {
    String catalogName, schemaName;
    
    catalogName = conn.getCatalog();
    schemaName = conn.getSchema();
    
    String tableName;
    String messageKeyType, formatName, keyColumn;
    SerializationFormat fmt, keyFmt;
    String resolvedFormat, resolvedKeyFormat;
    boolean exposeQueueMeta;
    ArrayList columns;
    boolean isMessageKey;
    
    tableName = table.getName();


    formatName = conn.getProperty ( "SerializationFormat" );
    fmt = SerializationHelper.parseFormat
    (StringUtil.orDefault( formatName, "AUTO" ) );
    resolvedFormat = SerializationHelper.formatName(fmt);
    
    // The key type defaults to the literal "null", which, compared ignoring case, means no message
    // key. In that case keyColumn stays null and the key format is UNKNOWN.
    messageKeyType = StringUtil.orDefault(conn.getProperty("MessageKeyType"), "null");
    isMessageKey = !StringUtil.equalsIgnoreCase(messageKeyType, "null");

    // Get message key column and type
    keyColumn = (isMessageKey) ? conn.getProperty("MessageKeyColumn") : null;
    keyFmt
      = (isMessageKey)
      ? SerializationHelper.parseFormat(StringUtil.normalize(messageKeyType))
      : SerializationFormat.UNKNOWN;
    resolvedKeyFormat = SerializationHelper.formatName(keyFmt);
    
    // Check for queue metadata column settings
    exposeQueueMeta = StringUtil.toBoolean
    (conn.getProperty("ExposeQueueMetadataColumns"), true);

    columns = new ArrayList();
    
    // A whole-message format replaces all declared columns with one nullable Message column whose
    // type comes from the format.
    if ( SerializationHelper.isWholeMessage(fmt) )
    {
      columns.add
      ( buildColumn
        ( columns.size()
        , catalogName
        , schemaName
        , tableName
        , "Message"
        , SerializationHelper.columnType(fmt)
        , true
        , false
        , resolvedFormat
        , resolvedKeyFormat
        , false
        )
      );
    }
    else
    {
      ColumnDef columnDef;
      ColumnList cols;

      cols = table.getColumns();
      for (int colIdx = 0; colIdx < cols.size(); colIdx++)
      {
        columnDef = (ColumnDef) cols.get(colIdx);
        columns.add
        ( buildColumn
          ( columns.size()
          , catalogName
          , schemaName
          , tableName
          , columnDef.name
          , columnDef.dataType
          , columnDef.nullable
          , false // isLONG
          , resolvedFormat
          , resolvedKeyFormat
          , false
          )
        );
      }
    }
    // A key column is added only when MessageKeyColumn is set and the key format is a
    // whole-message one; other key formats add nothing here.
    if ( !StringUtil.isEmpty(keyColumn) )
    {
      if ( SerializationHelper.isWholeMessage(keyFmt) )
      {
        columns.add
        ( buildColumn
          ( columns.size()
          , catalogName
          , schemaName
          , tableName
          , keyColumn
          , SerializationHelper.columnType(keyFmt)
          , true
          , false
          , resolvedFormat
          , resolvedKeyFormat
          , true
          )
        );
      }
    }
    // ExposeQueueMetadataColumns defaults to true, and Offset is the only one of these three
    // columns passed isLONG true.
    if ( exposeQueueMeta )
    {
      columns.add
      ( buildColumn
        ( columns.size()
        , catalogName, schemaName, tableName, "Partition", "integer"
        , true, false, resolvedFormat, resolvedKeyFormat, false
        )
      );
      
      columns.add
      ( buildColumn
        ( columns.size()
        , catalogName, schemaName, tableName, "Offset", "long"
        , true, true, resolvedFormat, resolvedKeyFormat, false
        )
      );
      
      columns.add
      ( buildColumn
        ( columns.size()
        , catalogName, schemaName, tableName, "Timestamp", "long"
        , true, false, resolvedFormat, resolvedKeyFormat, false
        )
      );
    }
    return (ColumnMetadata[])
      columns.toArray(new ColumnMetadata[columns.size()]);
  }

  /**
   * Wraps one column in ColumnMetadata and carries the resolved value and key format names and an
   * inkey flag as string options. The table name and the column name are each passed twice, the
   * type name goes through SqlTypes.toJdbcType, and the remaining numeric and boolean arguments
   * are fixed.
   */
  private ColumnMetadata buildColumn
  ( int index
  , String catalogName, String schemaName
  , String tableName, String colName, String colType
  , boolean isNullable, boolean isLONG
  , String resolvedFormat, String resolvedKeyFormat
  , boolean inKey
  )
  {
    Hashtable options;
    
    options = new Hashtable();
    
    options.put("other:resolvedformat", resolvedFormat);
    options.put("other:resolvedkeyformat", resolvedKeyFormat);
    options.put("other:inkey", (inKey ? "true" : "false") );
    
    return new ColumnMetadata
      ( index
      , catalogName
      , schemaName
      , tableName
      , tableName
      , colName
      , colName
      , SqlTypes.toJdbcType(colType)
      , 0
      , 0
      , 0
      , false
      , false
      , false
      , isNullable
      , isLONG
      , false
      , false
      , null
      , null
      , options
      );
  }
  
  /**
   * Builds a compact Avro record schema named after the table plus "_schema", with one field entry
   * per declared column at the same index. For a nullable INTEGER column age at index 0, it writes
   * "null" at fields[0]/type[0], "int" at fields[0]/type[1] and age at fields[0]/name. A
   * non-nullable column gets "int" directly at fields[0]/type.
   */
  private String avroSchemaOf ( TableDefinition spec )
  throws CommandException
  {
    JsonSchemaBuilder schema = new JsonSchemaBuilder();
    
    schema.setPretty(false);
    
    schema.put("/json/type", "record", JsonValueType.STRING);
    
    schema.put("/json/name", spec.getName() + "_schema", JsonValueType.STRING);
    
    ColumnList colList = spec.getColumns();
    ColumnDef col;
    
    String colName, colType;
    String jsonPath;
    String schemaPath;
    for
    ( int colIndex = 0
    ; colIndex < colList.size()
    ; colIndex++
    ) {
      col = (ColumnDef) colList.get(colIndex);
      colName = col.name;
      colType = toAvroType(col.dataType);
      
      // For a nullable column this path is redirected to the second type slot after "null" is
      // written to the first.
      jsonPath = "/json/fields[" + colIndex + "]/type";
      if ( col.nullable )
      {
        schemaPath
        = "/json/fields[" + colIndex + "]/type[0]";
        schema.put(schemaPath, "null", JsonValueType.STRING);
        jsonPath
        = "/json/fields[" + colIndex + "]/type[1]";
      }
      
      schema.put(jsonPath, colType, JsonValueType.STRING);
      schemaPath = "/json/fields[" + colIndex + "]/name";
      schema.put(schemaPath, colName, JsonValueType.STRING);
    }
    return schema.toString();
  }

  /**
   * Maps the JDBC type code of a SQL type name to an Avro primitive. TINYINT and SMALLINT widen to
   * int, and every type not listed, such as DECIMAL or date types, falls back to string.
   */
  private String toAvroType ( String sqlType )
  {
    switch ( SqlTypes.toJdbcType(sqlType) )
    {
        case java.sql.Types.BOOLEAN:
          return "boolean";
      
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.BLOB:
          return "bytes";
      
        case java.sql.Types.DOUBLE:
          return "double";
      
        case java.sql.Types.FLOAT:
          return "float";
      
        case java.sql.Types.INTEGER:
        case java.sql.Types.TINYINT:
        case java.sql.Types.SMALLINT:
          return "int";
      
        case java.sql.Types.BIGINT:
          return "long";
      
        default:
          return "string";
    }
  }
}
