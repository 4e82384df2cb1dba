/*
 * STAND-IN: the SQS part of the awsmock gateway stand-in (AWS JSON protocol, X-Amz-Target: AmazonSQS.<Action>).
 * Queues and their messages are held in memory.
 */
package stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.AwsMockGatewayStub.AwsError;

/**
 * SQS queues in memory.
 */
class SqsStub extends AwsMockGatewayStub.StubModule {

  private static final String NOT_VISIBLE = "ApproximateNumberOfMessagesNotVisible";
  private static final String DELAYED = "ApproximateNumberOfMessagesDelayed";
  private static final String AVAILABLE = "ApproximateNumberOfMessages";

  private final AwsMockGatewayStub gateway;
  private final Map<String, Queue> queues = new LinkedHashMap<>();

  private static final class Queue {
    final String name;
    final ObjectNode attributes;
    final long created = System.currentTimeMillis() / 1000;
    final List<Message> messages = new ArrayList<>();

    Queue(String name, ObjectNode attributes) {
      this.name = name;
      this.attributes = attributes;
    }
  }

  private static final class Message {
    final String id = UUID.randomUUID().toString();
    final String body;
    final JsonNode attributes;
    String receiptHandle;
    long visibleAt;

    Message(String body, JsonNode attributes, long visibleAt) {
      this.body = body;
      this.attributes = attributes;
      this.visibleAt = visibleAt;
    }
  }

  SqsStub(AwsMockGatewayStub gateway) {
    this.gateway = gateway;
  }

  @Override
  JsonNode call(String action, JsonNode request) {
    if (!action.equals("ReceiveMessage")) {
      synchronized (this) {
        return answer(action, request);
      }
    }
    long deadline = System.currentTimeMillis() + request.path("WaitTimeSeconds").asLong(0) * 1000;
    while (true) {
      ObjectNode result;
      synchronized (this) {
        result = receive(request);
      }
      if (!result.get("Messages").isEmpty() || System.currentTimeMillis() >= deadline) {
        return result;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return result;
      }
    }
  }

  private JsonNode answer(String action, JsonNode request) {
    ObjectNode result = AwsMockGatewayStub.JSON.createObjectNode();
    long now = System.currentTimeMillis();
    switch (action) {
      case "CreateQueue" -> {
        String name = text(request, "QueueName");
        // An existing queue keeps its attributes and its URL is returned even when the request
        // gives other Attributes, unlike SQS, which rejects a CreateQueue whose attributes differ
        // from the existing queue's.
        if (!queues.containsKey(name)) {
          ObjectNode attributes = AwsMockGatewayStub.JSON.createObjectNode().put("VisibilityTimeout", "30").put("DelaySeconds", "0");
          request.path("Attributes").fields().forEachRemaining(e -> attributes.put(e.getKey(), e.getValue().asText()));
          queues.put(name, new Queue(name, attributes));
        }
        result.put("QueueUrl", url(name));
      }
      case "GetQueueUrl" -> result.put("QueueUrl", url(queue(text(request, "QueueName")).name));
      case "ListQueues" -> {
        ArrayNode urls = result.putArray("QueueUrls");
        queues.keySet().stream().filter(n -> n.startsWith(request.path("QueueNamePrefix").asText(""))).forEach(n -> urls.add(url(n)));
      }
      case "GetQueueAttributes" -> {
        Queue queue = queueByUrl(request);
        ObjectNode all = queue.attributes.deepCopy()
            .put("QueueArn", "arn:aws:sqs:" + gateway.region + ":" + gateway.accountId + ":" + queue.name)
            .put("CreatedTimestamp", String.valueOf(queue.created))
            .put(AVAILABLE, "0").put(NOT_VISIBLE, "0").put(DELAYED, "0");
        for (Message message : queue.messages) {
          String count = message.visibleAt <= now ? AVAILABLE : message.receiptHandle != null ? NOT_VISIBLE : DELAYED;
          all.put(count, String.valueOf(all.get(count).asInt() + 1));
        }
        ObjectNode attributes = result.putObject("Attributes");
        for (JsonNode name : request.path("AttributeNames")) {
          if (name.asText().equals("All")) {
            attributes.setAll(all);
          } else if (all.has(name.asText())) {
            attributes.set(name.asText(), all.get(name.asText()));
          }
        }
      }
      case "SendMessage" -> {
        Queue queue = queueByUrl(request);
        long delay = request.path("DelaySeconds").asLong(queue.attributes.path("DelaySeconds").asLong());
        // MessageGroupId and MessageDeduplicationId are not read, so a FIFO queue gets neither
        // grouping nor deduplication.
        Message message = new Message(text(request, "MessageBody"), request.get("MessageAttributes"), now + delay * 1000);
        queue.messages.add(message);
        // No MD5OfMessageBody is returned, unlike SQS, which always includes it.
        result.put("MessageId", message.id);
      }
      case "PurgeQueue" -> queueByUrl(request).messages.clear();
      case "ChangeMessageVisibility" -> message(queueByUrl(request), text(request, "ReceiptHandle")).visibleAt =
          now + request.path("VisibilityTimeout").asLong() * 1000;
      case "DeleteMessage" -> {
        Queue queue = queueByUrl(request);
        queue.messages.remove(message(queue, text(request, "ReceiptHandle")));
      }
      case "DeleteQueue" -> queues.remove(queueByUrl(request).name);
      default -> super.call(action, request);
    }
    return result;
  }

  /** Takes up to MaxNumberOfMessages visible messages and hides them for the visibility timeout. */
  private ObjectNode receive(JsonNode request) {
    Queue queue = queueByUrl(request);
    long now = System.currentTimeMillis();
    long timeout = request.path("VisibilityTimeout").asLong(queue.attributes.path("VisibilityTimeout").asLong());
    ObjectNode result = AwsMockGatewayStub.JSON.createObjectNode();
    ArrayNode messages = result.putArray("Messages");
    // MaxNumberOfMessages is not held to the 1 to 10 that SQS allows, and the WaitTimeSeconds read
    // in call is not capped at 20.
    int max = request.path("MaxNumberOfMessages").asInt(1);
    for (Iterator<Message> it = queue.messages.iterator(); it.hasNext() && messages.size() < max; ) {
      Message message = it.next();
      if (message.visibleAt <= now) {
        message.receiptHandle = UUID.randomUUID().toString();
        message.visibleAt = now + timeout * 1000;
        ObjectNode node = messages.addObject().put("MessageId", message.id).put("ReceiptHandle", message.receiptHandle)
            .put("Body", message.body);
        if (message.attributes != null) {
          // MessageAttributes come back on every receive, unlike SQS, which returns only those
          // named in MessageAttributeNames; MD5OfBody and the message system attributes are left
          // out.
          node.set("MessageAttributes", message.attributes);
        }
      }
    }
    return result;
  }

  private String url(String name) {
    return gateway.endpoint + "/" + gateway.accountId + "/" + name;
  }

  private Queue queue(String name) {
    Queue queue = queues.get(name);
    if (queue == null) {
      throw new AwsError("com.amazonaws.sqs#QueueDoesNotExist", "The specified queue does not exist: " + name);
    }
    return queue;
  }

  private Queue queueByUrl(JsonNode request) {
    String url = text(request, "QueueUrl");
    return queue(url.substring(url.lastIndexOf('/') + 1));
  }

  private static Message message(Queue queue, String receiptHandle) {
    return queue.messages.stream().filter(m -> receiptHandle.equals(m.receiptHandle)).findFirst()
        .orElseThrow(() -> new AwsError("com.amazonaws.sqs#ReceiptHandleIsInvalid", "Unknown receipt handle: " + receiptHandle));
  }

  @Override
  synchronized void importResource(JsonNode resource) {
    answer("CreateQueue", resource);
  }

  @Override
  synchronized void exportResources(ArrayNode resources) {
    queues.values().forEach(q -> resources.addObject().put("QueueName", q.name).set("Attributes", q.attributes.deepCopy()));
  }

  @Override
  synchronized void clean() {
    queues.clear();
  }

  @Override
  synchronized void cleanObjects() {
    queues.values().forEach(q -> q.messages.clear());
  }
}
