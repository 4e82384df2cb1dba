/*
 * Tests the SQS helpers. Queues are created with and without attributes, looked up by name, URL,
 * ARN and prefix, and deleted. Messages are sent as text, with attributes or as records mapped to
 * and from JSON. Their state after receive, visibility change, delete and purge is checked through
 * the available, invisible and delayed counts.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.bralavex.awsmock.container.awsmockcontainer.AwsMockTestBase;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException;

class SqsModuleTest extends AwsMockTestBase {

  /**
   * Messages are sent as this record and read back into it; record equality compares the fields,
   * which the list assertion relies on.
   */
  public record Order(String id, int count) {
  }

  @Test
  void queueLifecycle() {
    SqsModule sqs = container.sqs();
    String orders = sqs.createSqsQueue("orders");
    sqs.createSqsQueue("delayed", Map.of(QueueAttributeName.DELAY_SECONDS, "5"));
    assertEquals(orders, sqs.getQueueUrl("orders"));
    // The expected ARN follows the usual arn:aws:sqs:<region>:<account>:<queue name> form.
    assertEquals("arn:aws:sqs:eu-central-1:000000000000:orders", sqs.getQueueArn("orders"));
    assertEquals(sqs.getQueueArn("orders"), sqs.getQueueAttributes(orders).get("QueueArn"));
    assertEquals("5", sqs.getQueueAttributes(sqs.getQueueUrl("delayed")).get("DelaySeconds"));
    // Only names starting with the prefix are listed, so "delayed" is left out.
    assertEquals(List.of(orders), sqs.listQueues("ord"));

    sqs.deleteQueue(orders);
    assertEquals(1, sqs.listQueues().size());
    sqs.deleteAllQueues();
    assertEquals(List.of(), sqs.listQueues());
    // Once every queue is deleted, looking up a name fails with QueueDoesNotExistException.
    assertThrows(QueueDoesNotExistException.class, () -> container.sqs().getQueueUrl("orders"));
  }

  @Test
  void messages() {
    SqsModule sqs = container.sqs();
    String queue = sqs.createSqsQueue("orders");
    sqs.sendMessage(queue, new Order("o-1", 2));
    assertEquals(List.of(new Order("o-1", 2)), sqs.receiveMessages(queue, 10, 0, 30, Order.class));

    MessageAttributeValue source = MessageAttributeValue.builder().dataType("String").stringValue("test").build();
    sqs.sendMessage(queue, "hello", Map.of("source", source));
    sqs.sendMessage(queue, "plain");
    // Trace: the Order message received above is still in flight; of "hello" and "plain" only one
    // is taken here, so "plain" stays available (1) and Order plus "hello" are invisible (2).
    List<Message> received = sqs.receiveMessages(queue, 1, 0, 30);
    assertEquals("hello", received.get(0).body());
    assertEquals(source, received.get(0).messageAttributes().get("source"));
    assertEquals(1, sqs.getAvailableMessageCount(queue));
    assertEquals(2, sqs.getInvisibleMessageCount(queue));

    // Setting visibility to 0 returns "hello" to the queue, so available rises from 1 to 2.
    sqs.changeMessageVisibility(queue, received.get(0).receiptHandle(), 0);
    assertEquals(2, sqs.getAvailableMessageCount(queue));
    // The receipt handle still works after the visibility change; deleting "hello" leaves only
    // "plain" available.
    sqs.deleteMessage(queue, received.get(0).receiptHandle());
    assertEquals(1, sqs.getAvailableMessageCount(queue));
    // A purge removes in-flight messages as well as available ones, so both counts are zero.
    sqs.purgeQueue(queue);
    assertEquals(0, sqs.getAvailableMessageCount(queue) + sqs.getInvisibleMessageCount(queue));

    String delayed = sqs.createSqsQueue("delayed", Map.of(QueueAttributeName.DELAY_SECONDS, "60"));
    sqs.sendMessage(delayed, "later");
    sqs.sendMessage(queue, "now");
    // The queue's 60-second delay keeps "later" counted as delayed and out of any receive.
    assertEquals(1, sqs.getDelayedMessageCount(delayed));
    assertEquals(List.of(), sqs.receiveMessages(delayed, 10, 0, 30));
    sqs.purgeAllQueues();
    // Purging all queues clears the delayed message in one queue and "now" in the other.
    assertEquals(0, sqs.getDelayedMessageCount(delayed) + sqs.getAvailableMessageCount(queue));
  }

  @Test
  void typedReceiveOfNonJsonBodyFails() {
    SqsModule sqs = container.sqs();
    String queue = sqs.createSqsQueue("orders");
    sqs.sendMessage(queue, "not json");
    // A body that is not JSON cannot be mapped to Order, and the typed receive fails with
    // AwsMockException.
    assertThrows(AwsMockException.class, () -> sqs.receiveMessages(queue, 10, 0, 30, Order.class));
  }
}
