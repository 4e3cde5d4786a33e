package BelmeVo;

/**
 * Holds the partition, the offset and the buffers that belong to one record.
 *
 */
class RecordPointer {
    public int partitionId; 
    public int offset; 
    public RecordBuffer keyBuffer; 
    public ValueData valueBuffer; 
    public RecordBuffer headers; 

    /**
     * Headers start as an empty buffer, and the value buffer stays null until it is assigned.
     */
    public RecordPointer(int partitionId, int offset, RecordBuffer keyBuffer) {
    	this.headers = new RecordBuffer();
    	
        this.partitionId = partitionId; 
        this.offset = offset; 
        this.keyBuffer = keyBuffer; 
        this.valueBuffer = null; 
    }
}
