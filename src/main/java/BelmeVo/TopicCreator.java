/*
 * Asks the cluster to create one topic and blocks until it answers, so the caller learns right
 * away whether the topic was made. An existing topic is either accepted or refused depending on
 * ignoreExisting, and every other failure becomes a CommandException.
 */
package BelmeVo;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Creates a topic for CREATE TABLE.
 */
public class TopicCreator {
    // True when the topic was made; false when it existed already and ignoreExisting lets that pass.
    public static boolean createTopic(AdminClient admin, String topic, int partitions, int replicationFactor, boolean ignoreExisting) throws CommandException {
        try {
            // The replication factor is narrowed to short, so values above 32767 wrap. all().get()
            // waits for the broker, and a refusal arrives as an ExecutionException wrapping the
            // real error.
            admin.createTopics(Collections.singleton(new NewTopic(topic, partitions, (short) replicationFactor))).all().get();
            return true;
        } catch (ExecutionException ex) {
            // Only a topic-exists cause is handled specially; any other cause is rethrown with its
            // own message.
            if (!(ex.getCause() instanceof TopicExistsException))
                throw ExceptionFactory.fromError(new ErrorInfo(0, StringUtil.messageOf(ex.getCause())), ex.getCause());
            if (!ignoreExisting)
                throw ExceptionFactory.create(MessageFormatter.message("The table [{0}] already exists.", topic).build());
            return false;
        } catch (InterruptedException ex) {
            throw ExceptionFactory.wrap(ex);
        }
    }
}
