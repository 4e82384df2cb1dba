package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.ListTablesResponse;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemResponse;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;

/**
 * Thin wrapper over a DynamoDbClient aimed at a local endpoint. A non-successful HTTP status is
 * logged and mapped to an empty list, empty map or null rather than thrown, so callers cannot tell
 * a failure from an empty result.
 */
public class DynamoDbModule {

  private static final Logger log = LoggerFactory.getLogger(DynamoDbModule.class);

  private final DynamoDbClient dynamoDbInternalClient;

  public DynamoDbModule(String url, Region region) {
    // The endpoint override sends every call to the given URL instead of a regional AWS endpoint.
    // The fixed placeholder credentials only give the SDK something to sign requests with.
    dynamoDbInternalClient =
        DynamoDbClient.builder()
            .endpointOverride(URI.create(url))
            .credentialsProvider(
                StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
            .region(region)
            .build();
  }

  /**
   * Creates a DynamoDB table in the local mock environment.
   *
   * @param name table name
   * @param attributes list of table attributes
   * @param keySchema table key schema
   * @param provisionedThroughput provisioned throughput (must be non zero)
   */
  public void createTable(
      String name,
      List<AttributeDefinition> attributes,
      List<KeySchemaElement> keySchema,
      ProvisionedThroughput provisionedThroughput) {
    dynamoDbInternalClient.createTable(
        CreateTableRequest.builder()
            .tableName(name)
            .attributeDefinitions(attributes)
            .keySchema(keySchema)
            .provisionedThroughput(provisionedThroughput)
            .build());
  }

  /**
   * List available DynamoDB tables in the local mock environment.
   *
   * @return table list
   */
  public List<String> listTables() {
    ListTablesResponse response = dynamoDbInternalClient.listTables();
    if (response.sdkHttpResponse().isSuccessful()) {
      log.debug("Dynamodb list tables");
      return response.tableNames();
    }
    log.error(
        "Dynamodb list tables failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    // On failure this is empty, so deleteAllTables and deleteAllItems then do nothing.
    return Collections.emptyList();
  }

  /**
   * Describes the DynamoDB table in the local mock environment.
   *
   * @param tableName table name
   * @return table description or null on error or table not found
   */
  public TableDescription describeTable(String tableName) {
    DescribeTableResponse response =
        dynamoDbInternalClient.describeTable(
            DescribeTableRequest.builder().tableName(tableName).build());
    if (response.sdkHttpResponse().isSuccessful()) {
      log.debug("Dynamodb describe table, tableName: {}", tableName);
      return response.table();
    }
    log.error(
        "Dynamodb describe table failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    // Callers must handle null, which covers both a failed call and an unknown table.
    return null;
  }

  /**
   * Deletes the DynamoDB table in the local mock environment.
   *
   * @param tableName table name
   */
  public void deleteTable(String tableName) {
    DeleteTableResponse response =
        dynamoDbInternalClient.deleteTable(
            DeleteTableRequest.builder().tableName(tableName).build());
    if (response.sdkHttpResponse().isSuccessful()) {
      log.debug("Dynamodb delete table, tableName: {}", tableName);
      return;
    }
    log.error(
        "Dynamodb delete table failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
  }

  /**
   * Deletes all DynamoDB tables in the local mock environment.
   */
  public void deleteAllTables() {
    List<String> tables = listTables();
    // Tables are deleted one at a time. A failed delete is only logged, and the loop continues
    // with the next table.
    tables.forEach(this::deleteTable);
  }

  /**
   * Puts a DynamoDB item in the local mock environment.
   *
   * @param tableName table name
   * @param item table item to put
   */
  public void putItem(String tableName, Map<String, AttributeValue> item) {
    PutItemResponse response =
        dynamoDbInternalClient.putItem(
            PutItemRequest.builder().tableName(tableName).item(item).build());
    if (response.sdkHttpResponse().isSuccessful()) {
      log.debug("Dynamodb put item, tableName: {}", tableName);
      return;
    }
    log.error(
        "Dynamodb put item failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
  }

  /**
   * Gets a DynamoDB item from the local mock environment.
   *
   * @param tableName table name
   * @param key table item key
   * @return table item
   */
  public Map<String, AttributeValue> getItem(String tableName, Map<String, AttributeValue> key) {
    GetItemResponse response =
        dynamoDbInternalClient.getItem(
            GetItemRequest.builder().tableName(tableName).key(key).build());
    if (response.sdkHttpResponse().isSuccessful()) {
      log.debug("Dynamodb get item, tableName: {}", tableName);
      return response.item();
    }
    log.error(
        "Dynamodb get item failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    // An empty map on failure, so an absent item and a failed call look the same to the caller.
    return Collections.emptyMap();
  }

  /**
   * Scan DynamoDB items in the local mock environment.
   *
   * @param tableName table name
   * @return list of items
   */
  public List<Map<String, AttributeValue>> scan(String tableName) {
    ScanResponse response =
        dynamoDbInternalClient.scan(ScanRequest.builder().tableName(tableName).build());
    if (response.sdkHttpResponse().isSuccessful()) {
      log.debug("Dynamodb scan items, tableName: {}", tableName);
      // Further pages are requested until the scan response has no last evaluated key.
      List<Map<String, AttributeValue>> items = new ArrayList<>(response.items());
      while (response.hasLastEvaluatedKey()) {
        response = dynamoDbInternalClient.scan(ScanRequest.builder().tableName(tableName).exclusiveStartKey(response.lastEvaluatedKey()).build());
        items.addAll(response.items());
      }
      return items;
    }
    log.error(
        "Dynamodb scan items failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    return Collections.emptyList();
  }

  /**
   * Query DynamoDB items in the local mock environment.
   *
   * @param tableName table name
   * @return list of items
   */
  public List<Map<String, AttributeValue>> query(
      String tableName, String partitionKeyName, String partitionKeyVal, String partitionAlias) {

    // Set up mapping of the partition name with the value
    HashMap<String, String> attrNameAlias = new HashMap<>();
    // The alias is the placeholder used in the key condition and resolves to the real attribute
    // name.
    attrNameAlias.put(partitionAlias, partitionKeyName);

    HashMap<String, AttributeValue> attrValues = new HashMap<>();
    // The value is sent as a number (N), so partitionKeyVal must be a numeric string and the key
    // attribute must be of type N.
    attrValues.put(":" + partitionKeyName, AttributeValue.builder().n(partitionKeyVal).build());

    // Example: alias "#id", key name "id", value "42" gives the expression "#id = :id", names
    // {"#id": "id"} and values {":id": N "42"}. The alias must start with '#' to be read as a name
    // placeholder.
    QueryRequest queryRequest =
        QueryRequest.builder()
            .tableName(tableName)
            .keyConditionExpression(partitionAlias + " = :" + partitionKeyName)
            .expressionAttributeNames(attrNameAlias)
            .expressionAttributeValues(attrValues)
            .build();

    QueryResponse response = dynamoDbInternalClient.query(queryRequest);
    if (response.sdkHttpResponse().isSuccessful()) {
      log.debug("Dynamodb query items, tableName: {}", tableName);
      return response.items();
    }
    log.error(
        "Dynamodb query items failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    return Collections.emptyList();
  }

  /**
   * Deletes all items of a given table
   *
   * @param tableName table name
   */
  public Map<String, AttributeValue> deleteItems(String tableName) {
    List<Map<String, AttributeValue>> items = scan(tableName);
    // An empty table, or a failed scan, returns at once without any log line.
    if(items.isEmpty()) {
      return Collections.emptyMap();
    }
    List<String> keyNames = describeTable(tableName).keySchema().stream().map(KeySchemaElement::attributeName).toList();
    long deleted = 0;
    long failed = 0;
    // Declared outside the loop so the error log after the loop can read the status of the
    // response that failed.
    DeleteItemResponse response = null;
    for(Map<String, AttributeValue> item : items) {
      // The delete key holds only the table's key attributes of the scanned item.
      Map<String, AttributeValue> key = new HashMap<>(item);
      key.keySet().retainAll(keyNames);
      response =
          dynamoDbInternalClient.deleteItem(
              DeleteItemRequest.builder()
                  .tableName(tableName)
                  .key(key)
                  .build());
      if (!response.sdkHttpResponse().isSuccessful()) {
        failed++;
        // Stops at the first failed delete, so failed is never more than 1 and the remaining
        // scanned items stay in the table.
        break;
      } else {
        log.debug("Dynamodb delete items, tableName: {}", tableName);
        deleted++;
      }
    }
    if(failed > 0) {
      log.error(
          "Dynamodb delete items failed, statusCode: {} reason: {}",
          response.sdkHttpResponse().statusCode(),
          response.sdkHttpResponse().statusText());
    } else {
      log.debug("Dynamodb delete items, tableName: {}, count: {}", tableName, deleted);
    }
    // Always returns an empty map, whatever the outcome of the deletes.
    return Collections.emptyMap();
  }

  /**
   * Deletes all items of all tables
   */
  public void deleteAllItems() {
    List<String> tableNames = listTables();
    // Each table is emptied in turn. Failures inside deleteItems are logged, not thrown, so every
    // table is attempted.
    tableNames.forEach(this::deleteItems);
  }
}
