package org.bralavex.awsmock.container.awsmockcontainer.services;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.bralavex.awsmock.container.awsmockcontainer.util.AwsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityRequest;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityResponse;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.CreateQueueResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageResponse;
import software.amazon.awssdk.services.sqs.model.DeleteQueueRequest;
import software.amazon.awssdk.services.sqs.model.DeleteQueueResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import software.amazon.awssdk.services.sqs.model.ListQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.PurgeQueueRequest;
import software.amazon.awssdk.services.sqs.model.PurgeQueueResponse;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;

/**
 * Helper module for SQS. The module wraps the AWS SDK SQS client.
 *
 */
public class SqsModule {

    private static final Logger log = LoggerFactory.getLogger(SqsModule.class);

    private final SqsClient sqsInternalClient;

    private final ObjectMapper objectMapper;

    private final String region;

    private final String accountId;

    /**
     * Maps a queue name to its URL and is filled only by getQueueUrl. Entries are never removed,
     * not even by deleteQueue or deleteAllQueues, so a recreated queue with the same name keeps
     * the first URL. The map is a plain HashMap, so concurrent callers need their own locking.
     */
    private final Map<String, String> urlCache = new HashMap<>();

    public SqsModule(String url, Region region, String accountId) {
        // This mapper is used for both directions of the typed send and receive overloads. The
        // wire format of queued JSON depends on these settings, so both sides of a queue must
        // agree on them.
        this.objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"))
                .configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true)
                .configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.accountId = accountId;
        this.region = region.toString();
        // Any other endpoint with the same client settings must also use the fixed "none"
        // credentials, because requests are signed with them.
        this.sqsInternalClient = SqsClient.builder()
                .endpointOverride(URI.create(url))
                .checksumValidationEnabled(false)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
                .region(region)
                .build();
    }

    /**
     * Creates a standard SQS queue
     *
     * @param queueName Queue name
     * @return queue URL
     * @throws AwsMockException if the request fails
     */
    public String createSqsQueue(String queueName) throws AwsMockException {
        CreateQueueResponse response = sqsInternalClient.createQueue(CreateQueueRequest.builder()
                .queueName(queueName)
                .build());
        // Service errors normally arrive as an SDK exception thrown by the call itself, so this
        // check only handles a response that comes back with a non-2xx status. The same pattern
        // repeats in every method below.
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS queue created, queueUrl: {}", response.queueUrl());
            return response.queueUrl();
        }

        log.error("SQS queue created failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS queue created failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * Creates a standard SQS queue
     *
     * @param queueName  Queue name
     * @param attributes Custom queue attributes. Validations are not performed.
     * @return queue URL
     * @throws AwsMockException DANGER!! Attribute validation is not implemented.
     */
    public String createSqsQueue(String queueName, Map<QueueAttributeName, String> attributes) throws AwsMockException {
        CreateQueueResponse response = sqsInternalClient.createQueue(CreateQueueRequest.builder()
                .queueName(queueName)
                .attributes(attributes)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS queue created with attributes, queueUrl: {}", response.queueUrl());
            return response.queueUrl();
        }

        log.error("SQS queue created with attributes failed, statusCode: {} reason: {}",
                response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS queue created failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * Returns the URL of an SQS queue.
     *
     * @param queueName queue name
     * @return queue URL
     * @throws AwsMockException if queue does not exists, or SQS client exception occurred
     */
    public String getQueueUrl(String queueName) throws AwsMockException {
        // A cache hit returns without any request, so a queue deleted since the first lookup still
        // yields its old URL here.
        if (this.urlCache.containsKey(queueName)) {
            return this.urlCache.get(queueName);
        }
        GetQueueUrlResponse response = sqsInternalClient.getQueueUrl(GetQueueUrlRequest.builder()
                .queueName(queueName)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            // Add to cache
            this.urlCache.put(queueName, response.queueUrl());
            log.debug("SQS queue URL received, queueUrl: {}", response.queueUrl());
            return response.queueUrl();
        }
        log.error("SQS get queue URL failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS get queue URL failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * Returns the queue ARN, built from the region, the account ID and the queue name.
     *
     * @param queueName queue name
     * @return queue ARN
     */
    public String getQueueArn(String queueName) throws AwsMockException {
        // Built locally from the constructor's region and account ID, with no request, so the
        // queue need not exist.
        return AwsUtils.convertSqsNameToArn(this.region, this.accountId, queueName);
    }

    /**
     * Return the attributes of the given queue
     *
     * @param queueUrl queue url
     * @return queue attributes as map
     * @throws AwsMockException general exception
     */
    public Map<String, String> getQueueAttributes(String queueUrl) throws AwsMockException {
        GetQueueAttributesResponse response = sqsInternalClient.getQueueAttributes(GetQueueAttributesRequest.builder()
                .queueUrl(queueUrl)
                .attributeNamesWithStrings("All")
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS queue attributes received, size: {}", response.attributesAsStrings().size());
            return response.attributesAsStrings();
        }
        log.error("SQS queue attributes failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS queue attributes failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * List the queue URLs, optionally with a prefix filter.
     *
     * @return list of queue URLs
     */
    public List<String> listQueues(String prefix) throws AwsMockException {
        ListQueuesResponse response;
        // Null and "" are treated the same: no prefix filter is sent.
        if (StringUtils.isEmpty(prefix)) {
            response = sqsInternalClient.listQueues(ListQueuesRequest.builder().build());
        } else {
            response = sqsInternalClient.listQueues(ListQueuesRequest.builder()
                    .queueNamePrefix(prefix)
                    .build());
        }
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS queue list received, size: {}", response.queueUrls().size());
            // Only one ListQueues page is read and no next token is followed, so at most one page
            // of URLs is returned (SQS caps an unpaged call at 1000).
            return response.queueUrls();
        }

        log.error("SQS queue list failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS queue list failed", response.sdkHttpResponse().statusCode());

    }

    /**
     * Returns a list of all queue URLs.
     *
     * @return list of queue URLs
     */
    public List<String> listQueues() throws AwsMockException {
        return this.listQueues(null);
    }

    /**
     * Sends a message to an SQS queue. The message is not serialized, the message body is exactly the message given as parameter.
     *
     * @param queueUrl SQS queue url
     * @param message  unserialized message body
     * @return SQS message ID
     * @throws AwsMockException general maps errors
     */
    public String sendMessage(String queueUrl, String message) throws AwsMockException {
        SendMessageResponse response = sqsInternalClient.sendMessage(SendMessageRequest.builder()
                .queueUrl(queueUrl)
                .messageBody(message)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS send unserialized message, queueUrl: {}", queueUrl);
            return response.messageId();
        }
        log.error("SQS send unserialized message failed, statusCode: {} reason: {}",
                response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS send message failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * Sends a message to an SQS queue. The message object given will be converted to a JSON string.
     *
     * @param queueUrl SQS queue url
     * @param object   JSON serializable object
     * @param <T>      Type of the object
     * @return SQS message ID
     * @throws AwsMockException general maps errors
     */
    public <T> String sendMessage(String queueUrl, T object) throws AwsMockException {
        // A String argument always binds to the non-generic overload, so it is sent verbatim. Only
        // non-String objects reach this path and are JSON-encoded; a String passed as T would be
        // quoted.
        return sendMessage(queueUrl, serializeMessage(object));
    }

    /**
     * Sends a message to an SQS queue with message attributes.
     *
     * @param queueUrl           SQS queue url
     * @param message            unserialized message body
     * @param messageAttributes  SQS message attributes
     * @return SQS message ID
     * @throws AwsMockException general maps errors
     */
    public String sendMessage(String queueUrl, String message, Map<String, MessageAttributeValue> messageAttributes) throws AwsMockException {
        SendMessageResponse response = sqsInternalClient.sendMessage(SendMessageRequest.builder()
                .queueUrl(queueUrl)
                .messageBody(message)
                .messageAttributes(messageAttributes)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS send message, queueUrl: {}", queueUrl);
            return response.messageId();
        }
        log.error("SQS send message failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS send message failed", response.sdkHttpResponse().statusCode());
    }

    /**
     * Sends a message to an SQS queue with message attributes. The message object given will be converted to a JSON string.
     *
     * @param queueUrl           SQS queue url
     * @param message            JSON serializable object representing the queue message body
     * @param messageAttributes  SQS message attributes
     * @param <T>  Type of the message
     * @return SQS message ID
     * @throws AwsMockException general maps errors
     */
    public <T> String sendMessage(String queueUrl, T message, Map<String, MessageAttributeValue> messageAttributes) throws AwsMockException {
        // As with the two-argument overload, a String message binds to the verbatim String
        // overload rather than this one.
        return sendMessage(queueUrl, serializeMessage(message), messageAttributes);
    }

    /**
     * Receives up to n messages from an SQS queue.
     *
     * @param queueUrl          SQS queue url
     * @param count             number of messages to receive
     * @param waitTimeSeconds   wait time in seconds for new messages after the queue is empty.
     * @param visibilityTimeout visibility timeout in seconds.
     * @return list of SQS messages.
     * @throws AwsMockException general maps errors
     */
    public List<Message> receiveMessages(String queueUrl, int count, int waitTimeSeconds, int visibilityTimeout) throws AwsMockException {
        // Values go through unchecked. SQS accepts 1 to 10 messages and a wait of 0 to 20 seconds,
        // and rejects anything outside those ranges. Received messages stay on the queue until
        // deleted with their receipt handle.
        ReceiveMessageResponse response = sqsInternalClient.receiveMessage(ReceiveMessageRequest.builder()
                .queueUrl(queueUrl)
                .maxNumberOfMessages(count)
                .waitTimeSeconds(waitTimeSeconds)
                .visibilityTimeout(visibilityTimeout)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS receive messages, queueUrl: {}", queueUrl);
            return response.messages();
        }
        log.error("SQS receive message failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS receive message failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Receives up to n messages from an SQS queue and converts the message body.
     *
     * @param queueUrl          SQS queue url
     * @param count             number of messages to receive
     * @param waitTimeSeconds   wait time in seconds for new messages after the queue is empty.
     * @param visibilityTimeout visibility timeout in seconds.
     * @param classType         JSON serializable class
     * @return list of SQS messages.
     * @throws AwsMockException general maps errors
     */
    public <T> List<T> receiveMessages(String queueUrl, int count, int waitTimeSeconds, int visibilityTimeout, Class<T> classType) throws AwsMockException {
        List<Message> messages = receiveMessages(queueUrl, count, waitTimeSeconds, visibilityTimeout);
        // A body that fails to parse throws AwsMockException from inside the stream. That aborts
        // the whole call, so no partial list is returned and the received messages are not deleted
        // here. Only bodies that parse to null, such as the JSON literal null, are dropped by the
        // filter.
        return messages.stream().map(message -> deserializeMessage(message.body(), classType)).filter(Objects::nonNull).toList();
    }

    /**
     * Purge a queue
     *
     * @param queueUrl SQS queue url
     * @throws AwsMockException general maps errors
     */
    public void purgeQueue(String queueUrl) throws AwsMockException {
        PurgeQueueResponse response = sqsInternalClient.purgeQueue(PurgeQueueRequest.builder()
                .queueUrl(queueUrl)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS purge queue, url: {}", queueUrl);
            return;
        }
        log.error("SQS purge queue failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS purge queue failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Purge all queues.
     *
     * @throws AwsMockException general maps errors
     */
    public void purgeAllQueues() throws AwsMockException {
        // Queues are purged one by one in listing order. The first failure stops the loop and
        // leaves the later queues untouched.
        List<String> queueUrls = listQueues();
        for (String queueUrl : queueUrls) {
            purgeQueue(queueUrl);
        }
    }

    /**
     * Change the visibility of a message
     *
     * @param queueUrl SQS queue url
     * @param receiptHandle   receipt handle of the message
     * @param visibilityTimeoutSeconds  message visibility in seconds
     */
    public void changeMessageVisibility(String queueUrl, String receiptHandle, int visibilityTimeoutSeconds) throws AwsMockException {
        // The receipt handle must come from a receive. A timeout of 0 makes the message visible
        // again at once.
        ChangeMessageVisibilityResponse response = sqsInternalClient.changeMessageVisibility(ChangeMessageVisibilityRequest.builder()
                .queueUrl(queueUrl)
                .receiptHandle(receiptHandle)
                .visibilityTimeout(visibilityTimeoutSeconds)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS change message visibility, queueUrl: {}", queueUrl);
            return;
        }
        log.error("SQS change message visibility failed, statusCode: {} reason: {}",
                response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS change message visibility failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Return the number of the available messages in a queue
     *
     * @param queueUrl SQS queue url
     * @return number of available messages
     */
    public int getAvailableMessageCount(String queueUrl) throws AwsMockException {
        GetQueueAttributesResponse response = sqsInternalClient.getQueueAttributes(GetQueueAttributesRequest.builder()
                .queueUrl(queueUrl)
                .attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS get available messages, queueUrl: {} attribute: {}", queueUrl, QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES.name());
            // If the attribute is absent, get returns null and parseInt throws
            // NumberFormatException rather than AwsMockException.
            return Integer.parseInt(response.attributes().get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES));
        }
        log.error("SQS get number of available messages failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS get number of available  messages failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Return the number of invisible messages in a queue.
     *
     * @param queueUrl SQS queue url
     * @return number of invisible messages
     */
    public int getInvisibleMessageCount(String queueUrl) throws AwsMockException {
        GetQueueAttributesResponse response = sqsInternalClient.getQueueAttributes(GetQueueAttributesRequest.builder()
                .queueUrl(queueUrl)
                .attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS get invisible message, queueUrl: {} attribute: {}", queueUrl, QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE);
            // Same parse rule as the available count: a missing attribute ends in
            // NumberFormatException.
            return Integer.parseInt(response.attributes().get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE));
        }
        log.error("SQS get number of invisible messages failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS get number of invisible messages failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Return the number of delayed messages.
     *
     * @param queueUrl SQS queue url
     * @return number of delayed messages
     */
    public int getDelayedMessageCount(String queueUrl) throws AwsMockException {
        GetQueueAttributesResponse response = sqsInternalClient.getQueueAttributes(GetQueueAttributesRequest.builder()
                .queueUrl(queueUrl)
                .attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_DELAYED)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS get queue attributes, queueUrl: {} attribute: {}", queueUrl,
                    QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_DELAYED.name());
            // Same parse rule as the available count: a missing attribute ends in
            // NumberFormatException.
            return Integer.parseInt(response.attributes().get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_DELAYED));
        }
        log.error("SQS get number of delayed messages failed, statusCode: {} reason: {}",
                response.sdkHttpResponse().statusCode(), response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS get number of delayed messages failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Deletes a queue.
     *
     * @param queueUrl SQS queue url
     * @throws AwsMockException general maps errors
     */
    public void deleteQueue(String queueUrl) throws AwsMockException {
        DeleteQueueResponse response = sqsInternalClient.deleteQueue(DeleteQueueRequest.builder()
                .queueUrl(queueUrl)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS delete queue, queueUrl: {}", queueUrl);
            return;
        }
        log.error("SQS delete queue failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS delete queue failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Deletes a message from an SQS queue.
     *
     * @param queueUrl SQS queue url
     * @param receiptHandle message receipt handle
     * @throws AwsMockException general maps errors
     */
    public void deleteMessage(String queueUrl, String receiptHandle) throws AwsMockException {
        DeleteMessageResponse response = sqsInternalClient.deleteMessage(DeleteMessageRequest.builder()
                .queueUrl(queueUrl)
                .receiptHandle(receiptHandle)
                .build());
        if (response.sdkHttpResponse().isSuccessful()) {
            log.debug("SQS delete message, queueUrl: {}", queueUrl);
            return;
        }
        log.error("SQS delete message failed, statusCode: {} reason: {}", response.sdkHttpResponse().statusCode(),
                response.sdkHttpResponse().statusText());
        throw new AwsMockException("SQS delete message failed,", response.sdkHttpResponse().statusCode());
    }

    /**
     * Deletes all queues.
     *
     * @throws AwsMockException general maps errors
     */
    public void deleteAllQueues() throws AwsMockException {
        // Deletes in listing order and stops at the first failure. Cached URLs in urlCache stay
        // behind.
        List<String> queues = listQueues(null);
        for (String queue : queues) {
            deleteQueue(queue);
        }
    }

    /**
     * Utility method to deserialize an SQS message to object
     *
     * @param payload payload
     * @param classType JSON serializable class
     * @return deserialized message
     */
    private <T> T deserializeMessage(String payload, Class<T> classType) {
        try {
            return this.objectMapper.readValue(payload, classType);
        } catch (JsonProcessingException e) {
            // AwsMockException must be unchecked, since it is thrown from the stream lambda in
            // receiveMessages.
            throw new AwsMockException("Could not deserialize message", e);
        }
    }

    /**
     * Utility method to serialize a JSON serializable object
     *
     * @param object JSON serializable object
     * @return JSON string
     */
    private <T> String serializeMessage(T object) {
        try {
            return this.objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Serialization happens before any request, so an unserializable object never reaches
            // the queue.
            throw new AwsMockException("Could not serialize object", e);
        }
    }
}
