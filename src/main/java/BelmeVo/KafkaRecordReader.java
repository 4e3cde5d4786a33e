/*
 * Reads messages from a topic through a MessageConsumer and turns each message into result rows.
 * runQuery checks the connection settings and hands off to readMessages. If no rows were counted
 * before, readMessages opens a fresh consumer, subscribes to all partitions or only those selected
 * by Partition criteria, and seeks. Otherwise it resumes the consumer named by the query id, using
 * the paging state passed in through "rows@next". The value and key RecordParsers produce rows,
 * emitRow joins them, and shouldEmitRow applies the offset and limit. The counters, deadline,
 * limit and offset are then stored through the page provider so the next call can continue.
 */
package BelmeVo;

import org.apache.kafka.common.errors.SaslAuthenticationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;


public class KafkaRecordReader extends QueryReader {
	
    private KafkaMessage currentMessage;
    /**
     * Counts every row that reaches shouldEmitRow, whether emitted or not, across pages; zero
     * makes readMessages open and seek a fresh consumer.
     */
    private int rowsSkipped = 0;
    /**
     * -1 means no limit; a positive value is the number of rows still allowed and drops by one per
     * emitted row.
     */
    private int rowLimit = -1;
    /**
     * Rows still to be skipped before any row is emitted; it is used up before the limit is
     * touched.
     */
    private int rowOffset = 0;
    /**
     * Messages left to read in this call; it drops by one per message, not per row.
     */
    private int pageSize;
    /**
     * Rows that arrived after the limit reached zero; they are only reported to the job log.
     */
    private int discardedRows = 0;
	/**
	 * When set, the key bytes are parsed by the value parser and the key parser is not used.
	 */
	private boolean binaryKey;
    private MessageConsumer consumer;
    private boolean fromStart;
    /**
     * Absolute end time in milliseconds for polling; 0 means not yet set, and it is carried across
     * pages in the paging state.
     */
    private long deadline = 0;
    /**
     * UNKNOWN means no parser is created for that part of the message.
     */
    private SerializationFormat valueFormat = SerializationFormat.UNKNOWN;
    private SerializationFormat keyFormat = SerializationFormat.UNKNOWN;
    /**
     * Adds the Offset, Partition and Timestamp columns to each row and enables partition pushdown
     * from the criteria.
     */
    private boolean exposeMetadata;
    private String charset;
    
    
    /**
     * Validates the connection settings and reads the messages. A consumer
     * opened by this call is closed when authentication fails.
     * 
     */
    @Override
    public void runQuery() throws CommandException {    	
	    // Paired with SerializationHelper.end in the finally block, so it is ended even when
	    // reading fails.
	    SerializationHelper.begin(this.context);
        
        // Passing false rejects the read outright when SchemaRegistryOnly is enabled.
        KafkaSettings.validateSchemaRegistryOnly(this.connection, false);
        KafkaSettings.validateRegistryArraysAsChildTables(this.connection);
        
        try {
	        this.readMessages();            
        } catch (SaslAuthenticationException authErr) {
            // Only a consumer opened in this call is closed; a resumed consumer is left as it is.
            if(fromStart && this.consumer != null) {
                this.consumer.close();
            }
            
			// The authentication failure is rethrown as a CommandException that carries the
			// original message.
			throw ExceptionFactory.fromError(new ErrorInfo(196613, StringUtil.messageOf(authErr)), authErr);
			        
		} finally {
			SerializationHelper.end();
        }
    }

    
    
    /**
     * Resolves the table for the metadata summary.
     * 
     * @param c the connection context
     * @param query the query whose table is resolved
     * @return the first matching table
     * @throws CommandException if the table does not exist or cannot be read
     */
    public static TableInfo resolveTable(ConnectionContext c, QueryStatement query) throws CommandException {
    	// Catalog and schema fall back to the connection defaults when the query leaves them out.
    	QualifiedName pName = query.getTable().getQualifiedName();

    	// resolve the full name of the table
    	final String sCatalog = StringUtil.orDefault(pName.getCatalog(), c.getCatalog());
    	final String sSchema = StringUtil.orDefault(pName.getSchema(), c.getSchema());
    	String sTable = pName.getName();

    	try {
    		TableInfo[] tis = c.getTables(sCatalog, sSchema, sTable);
    		// An empty result is reported as a missing table; when several tables match, the first
    		// one is used.
    		if (tis.length == 0)
				throw ExceptionFactory.create(MessageFormatter.message("The table [{0}] does not exist.", new Object[]{pName.getFullName()}).build());
    		else 
    			return tis[0];
    	} catch (Exception ex) {
    		throw ExceptionFactory.wrap(ex);
    	}
    }
    
    
    /**
     * Reads messages from the topic and emits them as rows, honouring the
     * paging state, the row limit and the row offset.
     * 
     * @throws CommandException
     */
    @Override
    public void readMessages() throws CommandException {	
    	((ExecutionContext)this.context).getSession().getTrace().setLabel(null);
		// get the job logger object associated with the connection
		JobLogger jobLogger = this.connection.getJobLogger();
		
        ColumnBuilder cb = ColumnBuilder.create(this.connection, this.context);
        ColumnLayout cl = ColumnLayout.fromTable(resolveTable(this.connection, this.query));        
        // Defaults to utf-8 and is passed to both parsers.
        this.charset = StringUtil.orDefault(this.connection.getProperty("charset"), "utf-8");
        
        // the column name given to the message key
        final String messageKeyFieldName = this.connection.getProperty("MessageKeyColumn");

        this.exposeMetadata = StringUtil.toBoolean(this.connection.getProperty("ExposeQueueMetadataColumns"), true);
        
        // populate variables used for chaining
        if(!StringUtil.isEmpty(this.inputs.getValue("rows@next"))) {
        	// The paging state has the form rowsSkipped|deadline|rowLimit|rowOffset, the same
        	// order that is written at the end of this method. For example, "3|<deadline>|7|0"
        	// resumes with 3 rows already counted, 7 rows still allowed and no offset.
        	String cargo[] = StringUtil.split(this.inputs.getValue("rows@next"), "|");
        	
        	this.rowsSkipped = StringUtil.toInt(cargo[0], 0);
        	this.deadline = StringUtil.toLong(cargo[1], 0L);
        	this.rowLimit = StringUtil.toInt(cargo[2], -1);
        	this.rowOffset = StringUtil.toInt(cargo[3], 0);
        }
        
        final String queryId = (String)this.context.getAttribute("queryid");

        // init consumer; if rowsSkipped == 0 then start + seek else continue from cursor
        this.fromStart = (rowsSkipped == 0);
        // A fresh read happens only when no rows were counted on an earlier page.
        if(fromStart) {        	
    		this.consumer = MessageConsumer.open(this.connection, queryId);
    		
    		HashSet<Integer> filteredPartitions = null;
    		if(this.exposeMetadata) {
    			// null means the criteria place no restriction on partitions, and an empty set
    			// means they can match no partition, so the method returns at once.
    			filteredPartitions = partitionFilter(this.query.getSelect().getCriteria());    			
    			if(filteredPartitions != null && filteredPartitions.size() == 0) {
    				// the filter matches no partition, so no rows are read
    				return;
    			}
    		}
    		
    		if(filteredPartitions == null) {    			
    			this.consumer.subscribe(cl.topicName);
    		} else {
    			this.consumer.subscribePartitions(cl.topicName, filteredPartitions);
    		}
    		
    		// The seek runs after subscribing, so it covers only the partitions chosen above.
    		this.consumer.seek();
    		
    		// maybe limit/skip
    		this.rowLimit = -1;
    		this.rowOffset = 0;
    		
    		int injectedLimit = this.query.getSelect().getLimitValue();
    		int injectedOffset = this.query.getSelect().getOffsetValue();
    		
    		if(injectedLimit >= 0)
    			this.rowLimit = injectedLimit;
    		
    		if(injectedOffset > 0)
    			this.rowOffset = injectedOffset;
        } else {
        	// A resumed read keeps the limit and offset restored from the paging state.
        	this.consumer = MessageConsumer.resume(this.connection, queryId);
        }
    	
        // A limit of 0 returns before any parser is built, so no paging state is stored.
        if(this.rowLimit == 0) {
        	// user wants no rows
        	return;
        } 
        
        // parsers for the message value and key
        RecordParser valRcrd      = null; 
        RecordParser keyRcrd      = null; 
        ColumnSpec keyCol = null;
		// The first column holds the resolved value and key formats for the whole table.
		final ColumnMetadata firstColumn = columns.getColumn(0);
	
        ColumnSpec valCol = null;

		valueFormat = SerializationHelper.parseFormat(firstColumn.getAttribute("other:resolvedformat"));
            	                
        keyFormat = SerializationHelper.parseFormat(firstColumn.getAttribute("other:resolvedkeyformat"));

        // Without a layout path, both a value column and a key column are built. With a path, only
        // the value column is built, and the layout root decides whether the key is treated as
        // binary.
        if(cl.getPathLength() == 0) {
        	valCol = cb.buildColumn(cl, false);
        	keyCol = cb.buildColumn(cl, true);
        } else {
        	// the layout records whether the message key is binary
        	this.binaryKey = cl.getRoot().binary;        	
        	valCol = cb.buildColumn(cl, false);
        }
        
        // a binary column forces the binary format
        if(valCol != null && valCol.binary) {        	
        	valueFormat = SerializationFormat.BINARY;        	
        }
        if (keyCol != null && keyCol.binary) {
            keyFormat = SerializationFormat.BINARY;
        }

        // Each parser is created only when its format is known; otherwise the variable stays null
        // and that part of every message is ignored.
        if(valueFormat != SerializationFormat.UNKNOWN) { 
			valRcrd = RecordParser.create(this.context, valCol, valueFormat, this.charset);
			valRcrd.setBulkMessages(KafkaSettings.useBulkMessages(this.connection));
        	valRcrd.setLenient(false);
        	
        	// maybe map the whole array
        	if(cb.mapsWholeValue())
        		valRcrd.setWholeValue(true);
        	
        	valRcrd.initialize();
        }
                
        if(keyFormat != SerializationFormat.UNKNOWN) {        	
        	keyRcrd = RecordParser.create(this.context, keyCol, keyFormat, this.charset);
        	// The key parser never uses bulk messages and names its column from MessageKeyColumn.
        	keyRcrd.setBulkMessages(false);
        	keyRcrd.setLenient(false);
        	keyRcrd.setKeyColumn(messageKeyFieldName);
        	
        	// maybe map the whole array
        	if(cb.mapsWholeValue())
        		keyRcrd.setWholeValue(true);
        	
        	keyRcrd.initialize();
        }
        
        // Aggregates are set up only when the whole value is not mapped as a single column.
        if(!cb.mapsWholeValue()) {
	        configureAggregate(valRcrd);
	        configureAggregate(keyRcrd);
        }
        
        if(cl.getPathLength() > 0)
       		configureFilter(valRcrd, cl);

        pageSize = this.connection.getInt("PageSize", 1000);
        // ReadDuration defaults to 30 seconds, and a value of 0 or less falls back to Timeout. For
        // example, ReadDuration=0 with Timeout unset gives -1, so the deadline becomes now minus
        // 1000 ms.
        final int iReadDuration = StringUtil.toInt(this.connection.getProperty("ReadDuration"), 30);
        final int duration = (iReadDuration > 0) ? iReadDuration : this.connection.getInt("Timeout", -1);
        
		// The deadline is set only on the first page, so later pages share the same overall end
		// time.
		if (deadline == 0)
			deadline = System.currentTimeMillis() + (duration * 1000L);
        long timeout = deadline; 

		ArrayList<KafkaMessage> messages = null;
		boolean hasMore = true;
		boolean pushedAnything = false;
	    boolean mocking = this.connection.getBoolean("UseMockConsumer", false);

		// The loop keeps going while the last poll returned messages, the page budget is left, and
		// the limit allows more rows or an offset still has rows to skip.
		while(hasMore && pageSize > 0 && (rowLimit > 0 || rowLimit == -1 || rowOffset > 0)) {
			// hasMore becomes true again only if the poll returns at least one message.
			hasMore = false;

			try {
				// The first poll runs until the overall deadline; each later poll gets an end time
				// 100 ms after the previous batch.
				messages = this.consumer.poll(timeout, 100, 1);
				
				for (KafkaMessage message : messages) {
					pushedAnything = true;
	                hasMore = true;
					// The budget is checked only between polls, so one batch can take pageSize
					// below zero.
					pageSize--;
	
	                this.currentMessage = message;
	
					if (binaryKey) {
	                    //just try to put one 
	                    if(this.currentMessage.key != null && valRcrd != null)
	                        valRcrd.parse(this.currentMessage.key);
					} else {
						if(this.currentMessage.value != null && valRcrd != null)
							valRcrd.parse(this.currentMessage.value);
						if(this.currentMessage.key != null && keyRcrd != null)
							keyRcrd.parse(this.currentMessage.key);
					}
					
					ArrayList<Row> lVals = null;
					ArrayList<Row> lKeys = null;
					
					if(valRcrd != null)
						lVals = valRcrd.getRows();
					
					if(keyRcrd != null)
						lKeys = keyRcrd.getRows();

					Row key = null;
					// Only the first key row is used, and it is shared by every value row of the
					// message.
					if(lKeys != null && lKeys.size() > 0)
						key = lKeys.get(0);

					// A message with no value rows still produces one row, holding the key and
					// metadata columns.
					if(lVals == null || lVals.size() == 0) {
						emitRow(key, null);						
					} else {
						for(Row val : lVals)
							emitRow(key, val);
					}
				}

			} finally {
				// LOG MESSAGES (IF ENABLED)
				if(jobLogger != null && messages != null) {
					for (KafkaMessage messageRecord : messages) {
						jobLogger.log(3, LogCategory.MESSAGE_DATA, "[KAFKA MESSAGE] Value: " + StringUtil.toDisplayString(messageRecord.value));
						jobLogger.log(3, LogCategory.MESSAGE_DATA, "[KAFKA MESSAGE] Key: " + StringUtil.toDisplayString(messageRecord.key));	
					}
				}
			}
			
			timeout = System.currentTimeMillis() + 100;
		}
		
		if(jobLogger != null && this.discardedRows > 0) {
            jobLogger.log(1, LogCategory.QUERY_INFO, "The following query discarded " + this.discardedRows + " rows from its last message.");
            jobLogger.log(1, LogCategory.QUERY_INFO, "SQL: [" + this.query.getQueryText() + "]");
        }
		
		
		// store the paging state when rows were read and paging is not disabled
	    boolean allowPageForward = !(mocking || this.connection.getBoolean("OneShotRead", false));
	    // Paging state is stored only if at least one message was read and neither the mock
	    // consumer nor OneShotRead is enabled; otherwise the read ends after this call.
	    allowPageForward = allowPageForward && pushedAnything;
		if(allowPageForward) 
    		((PageProvider)this.context.getAttribute("pageprovider")).setNextPage(rowsSkipped + "|" + deadline + "|" + rowLimit + "|" + rowOffset);
	}
    
    
    /**
     * A parser that is not an AggregateRecordParser, including null, is left unchanged.
     */
    private void configureAggregate(RecordParser rcrd) throws CommandException {
    	// only the aggregate parser supports aggregates
    	if(!(rcrd instanceof AggregateRecordParser))
    		return;
    	
    	if(columns.getCount() > 0) {
			String aggregate =  columns.getAttribute(0, "other:aggregate");
			// A "/json" aggregate on the first column maps the whole value, and no per-column map
			// is built.
			if("/json".equals(aggregate)) {
				rcrd.setWholeValue(true);
				return;
			}
    	}

		// Maps each non-empty aggregate attribute to its column name; if two columns share an
		// attribute, the later column wins.
		Hashtable<String, String> aggregates = new Hashtable<String, String>();
		for(ColumnMetadata col : columns.getAll()) {
			String json = col.getAttribute("other:aggregate");
			if(!StringUtil.isEmpty(json))
				aggregates.put(json, col.getName());
		}
    	
		((AggregateRecordParser)rcrd).setAggregates(aggregates);
    }

    
    private void configureFilter(RecordParser rcrd, ColumnLayout cl) throws CommandException {
		// Only a LayoutRecordParser receives the layout; other parsers ignore the path.
		if(cl.getPathLength() > 0 && (rcrd instanceof LayoutRecordParser)) {
			((LayoutRecordParser) rcrd).setLayout(cl);
		}
    }

    
    /**
     * Returns the partition numbers that the criteria limit the read to, or null when no limit can
     * be derived. AND intersects the two sides and ignores a side that is null. For example,
     * Partition=1 AND Partition=2 gives an empty set, which makes readMessages return no rows.
     */
    public static HashSet<Integer> partitionFilter(Expression arg) throws CommandException {
		if(arg instanceof LogicalExpression) {
			LogicalExpression c = (LogicalExpression)arg;

			HashSet<Integer> lPart = partitionFilter(c.getLeft());
			HashSet<Integer> rPart = partitionFilter(c.getRight());
			
			if(c.getOperator() == LogicalOperator.And) {
				if(lPart == null) {
					return rPart;
				} else if (rPart == null) {
					return lPart;
				} else {
					// retainAll changes the left set in place; each set is newly built by the
					// recursive call, so nothing is shared.
					lPart.retainAll(rPart);
					return lPart;
				}
			} else if (c.getOperator() == LogicalOperator.Or) {
				// OR can limit partitions only when both sides do; then the two sets are combined.
				if(lPart == null || rPart == null) {
					return null;
				}
				
				lPart.addAll(rPart);
				return lPart;
			} else {
				return null;
			}
		} else if (arg instanceof ComparisonExpression) {
			ComparisonExpression c = (ComparisonExpression)arg;

			// For equality, the Partition column may be on either side, with a constant on the
			// other.
			if(c.getOperator() == ComparisonOperator.EQUAL) {
				ColumnReference col = null;
				ConstantValue value = null;

				if(c.getLeft() instanceof ColumnReference) {
					col = (ColumnReference)c.getLeft();
					value = c.getRight().getConstant();
				} else if(c.getOperator() == ComparisonOperator.EQUAL) {
					if(c.getRight() instanceof ColumnReference) {
						col = (ColumnReference)c.getRight();
						value = c.getLeft().getConstant();
					}
				}

				
				// A missing or NULL constant gives no restriction rather than an empty set.
				if(col == null || value == null || value.getType() == ValueType.NULL)
					return null;
				
				// The column name is compared case-insensitively with "Partition".
				if(!StringUtil.equalsIgnoreCase("Partition", col.getName()))
					return null;
				HashSet<Integer> list = new HashSet<Integer>();
				
				try {
					int filteredPartition = value.toInt(-1);
					list.add(filteredPartition);
					return list;
				} catch(Exception ex) {
					// A constant that cannot be converted to an int fails the whole query.
					throw ExceptionFactory.wrap(ex);
				}
			} else if (c.getOperator() == ComparisonOperator.IN) {
				ColumnReference col = null;
				ListExpression inList = null;

				// For IN, the column must be on the left and the list on the right; any other
				// shape gives no restriction.
				if(c.getLeft() instanceof ColumnReference && c.getRight() instanceof ListExpression) {
					col = (ColumnReference)c.getLeft();
					inList = (ListExpression)c.getRight();
				}

				if(col == null || inList == null)
					return null;
				
				if(!StringUtil.equalsIgnoreCase("Partition", col.getName()))
					return null;

				HashSet<Integer> list = new HashSet<Integer>();				
				Expression[] items = inList.getItems();
				for(Expression item : items) {
					ConstantValue value = item.getConstant();
					
					// NULL items are skipped, so Partition IN (NULL) yields an empty set and no
					// rows.
					if(value == null || value.getType() == ValueType.NULL) 
						continue;
					
					try {
						int filteredPartition = value.toInt(-1);
						list.add(filteredPartition);
					} catch(Exception ex) {
						throw ExceptionFactory.wrap(ex);
					}
				}
				
				return list;
			}
		}

		// Any other expression, including null criteria, gives no restriction.
		return null;
	}
	

    
    /**
     * Merges the key and value rows into a new result row when the row
     * passes the offset/limit check.
     * 
     * @param keyRow the row parsed from the message key, or null
     * @param valueRow the row parsed from the message value, or null
     * @throws CommandException 
     */
    public void emitRow(Row keyRow, Row valueRow) throws CommandException {
    	// shouldEmitRow runs for every candidate row, because it advances the offset, limit and
    	// row counters even when the row is dropped.
    	if(shouldEmitRow()) {
            Row sRow = this.context.newRow();
        	sRow.setModified(false);

        	if(keyRow != null) {
        		// Key columns are written first, so a value column with the same name overwrites
        		// it; metadata columns are written last and overwrite both.
        		for(String keyName : keyRow.getNames())
        			sRow.set(keyName, keyRow.get(keyName));
        	}
        	
        	if(valueRow != null) {
        		for(String valName : valueRow.getNames())
        			sRow.set(valName, valueRow.get(valName));
        	}
        	
        	if(this.exposeMetadata) 
        		addMetadataColumns(sRow);
        	
        	this.context.commitRow();        	
    	}
    }
    
    
    /**
     * Adds the queue metadata columns to each row.
     * 
     * @param row the row that receives the metadata columns
     * @throws CommandException 
     */
    private void addMetadataColumns(Row row) throws CommandException {
		// The metadata comes from the message currently being processed and is stored as strings.
		row.set("Offset", this.currentMessage.offset + "");
		row.set("Partition", this.currentMessage.partition + "");
		row.set("Timestamp", this.currentMessage.timestamp + "");
    }

    /**
     * Returns {@code true} if the current row should be emitted. Controls
     * the rowOffset/rowLimit interplay. 
     * 
     * @return whether the row is emitted
     */
    private boolean shouldEmitRow() {
        boolean shouldEmitRow = true;

    	// The offset is used up before the limit. For example, with offset 2 and limit 3, rows 1–2
    	// are skipped, rows 3–5 are emitted, and later rows are discarded. With limit -1 and
    	// offset 0, every row is emitted.
    	if (this.rowOffset > 0) {
    		shouldEmitRow = false;
            this.rowOffset--;
    	} else if (this.rowLimit > 0) {
            this.rowLimit--;
    	} else if (this.rowLimit == 0) {
    		shouldEmitRow = false;
            this.discardedRows++;
    	}

        // Every row is counted here, and this count is written to the paging state.
        this.rowsSkipped++;
        return shouldEmitRow;
    }
}
