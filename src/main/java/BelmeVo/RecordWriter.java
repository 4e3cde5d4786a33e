package BelmeVo;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

import java.util.concurrent.ExecutionException;

/**
 * Sends messages to topics with the connection's producer, made once from its settings and kept
 * for its later statements.
 */
public class RecordWriter {
    private final KafkaProducer<byte[], byte[]> producer;

    private RecordWriter(KafkaProducer<byte[], byte[]> producer) {
        this.producer = producer;
    }

    public static synchronized RecordWriter create(ConnectionContext c) throws CommandException {
        RecordWriter writer = (RecordWriter) c.getCache().get("recordwriter");
        if (writer == null) {
            writer = new RecordWriter(new KafkaProducer<byte[], byte[]>(KafkaSettings.buildProducerProperties(c)));
            c.getCache().put("recordwriter", writer);
        }
        return writer;
    }

    // A partition of -1 leaves the choice to the producer; returns once the broker has the message.
    public void send(String topic, int partition, byte[] key, byte[] value) throws CommandException {
        try {
            producer.send(new ProducerRecord<byte[], byte[]>(topic, partition < 0 ? null : partition, key, value)).get();
        } catch (ExecutionException ex) {
            throw ExceptionFactory.wrap(ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex);
        } catch (Exception ex) {
            throw ExceptionFactory.wrap(ex);
        }
    }
}
