package BelmeVo;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

/**
 * A query's consumer, cached on the connection under the query id so later pages resume where the
 * last stopped. Partitions are assigned, with no group, so nothing is committed.
 */
public class MessageConsumer {
    private final KafkaConsumer<byte[], byte[]> consumer;
    private final ConnectionContext connection;
    private final String cacheKey;

    private MessageConsumer(ConnectionContext c, String cacheKey, Properties props) {
        this.connection = c;
        this.cacheKey = cacheKey;
        this.consumer = new KafkaConsumer<byte[], byte[]>(props);
    }

    // A new consumer for the query, kept under its id.
    public static MessageConsumer open(ConnectionContext c, String queryId) throws CommandException {
        Properties props = new Properties();
        props.put("bootstrap.servers", KafkaSettings.getRequiredString("BootstrapServers", "connect", c));
        props.put("key.deserializer", ByteArrayDeserializer.class);
        props.put("value.deserializer", ByteArrayDeserializer.class);
        // No group and no commits, so the read position lives only in this object and a later page
        // resumes only while it stays cached.
        props.put("enable.auto.commit", false);
        props.put("allow.auto.create.topics", false);
        // One poll returns at most a page of messages.
        props.put("max.poll.records", Math.max(c.getInt("PageSize", 1000), 1));
        KafkaSecurity.applyClientSettings(props, c);
        MessageConsumer mc = new MessageConsumer(c, "consumer:" + queryId, props);
        // Stored under "consumer:" plus the query id, the same key resume and close use.
        c.getCache().put(mc.cacheKey, mc);
        return mc;
    }

    // The query's open consumer, or null when it has none.
    public static MessageConsumer resume(ConnectionContext c, String queryId) {
        return (MessageConsumer) c.getCache().get("consumer:" + queryId);
    }

    // Every partition of the topic.
    public void subscribe(String topic) {
        subscribePartitions(topic, null);
    }

    // The given partitions of the topic that exist; null means all.
    public void subscribePartitions(String topic, Set<Integer> partitions) {
        ArrayList<TopicPartition> tps = new ArrayList<TopicPartition>();
        // Requested partitions the topic lacks are skipped without error, which can leave the
        // assignment empty.
        for (PartitionInfo pi : consumer.partitionsFor(topic)) {
            if (partitions == null || partitions.contains(pi.partition()))
                tps.add(new TopicPartition(topic, pi.partition()));
        }
        consumer.assign(tps);
    }

    // Back to the first message of each assigned partition.
    public void seek() {
        // Acts on the current assignment, so subscribe must come first.
        consumer.seekToBeginning(consumer.assignment());
    }

    /**
     * Polls in slices of at most intervalMs until at least minCount messages have come or the
     * deadline (epoch millis) has passed; polls once even when it already has.
     */
    public ArrayList<KafkaMessage> poll(long deadline, int intervalMs, int minCount) {
        ArrayList<KafkaMessage> messages = new ArrayList<KafkaMessage>();
        // Only partitions the topic lacks were asked for: nothing to read.
        if (consumer.assignment().isEmpty())
            return messages;
        // A poll can return more than minCount, up to a page; all of it is kept.
        do {
            // The wait is the interval capped by the time left, e.g. interval 500 with 200 ms left
            // waits 200; past the deadline it waits 0.
            long wait = Math.max(0, Math.min(intervalMs, deadline - System.currentTimeMillis()));
            for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofMillis(wait)))
                messages.add(new KafkaMessage(r.key(), r.value(), r.partition(), r.offset(), r.timestamp()));
        } while (messages.size() < minCount && System.currentTimeMillis() < deadline);
        return messages;
    }

    public void close() {
        // Leaves the cache first, so resume stops finding it even if close throws.
        connection.getCache().remove(cacheKey);
        consumer.close();
    }
}
