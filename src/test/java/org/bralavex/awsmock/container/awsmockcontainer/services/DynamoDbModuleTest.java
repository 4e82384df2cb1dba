/*
 * Exercises DynamoDbModule table and item calls on the shared container of AwsMockTestBase. That
 * base class cleans the infrastructure before each test, so both tests begin without tables. Every
 * table here uses a composite key of a numeric id and a string sort attribute.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bralavex.awsmock.container.awsmockcontainer.AwsMockTestBase;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;

class DynamoDbModuleTest extends AwsMockTestBase {

  /**
   * Declares id as the numeric hash key and sort as the string range key, with one read and one
   * write capacity unit.
   */
  private static void createTable(DynamoDbModule dynamoDb, String name) {
    dynamoDb.createTable(name,
        List.of(AttributeDefinition.builder().attributeName("id").attributeType(ScalarAttributeType.N).build(),
            AttributeDefinition.builder().attributeName("sort").attributeType(ScalarAttributeType.S).build()),
        List.of(KeySchemaElement.builder().attributeName("id").keyType(KeyType.HASH).build(),
            KeySchemaElement.builder().attributeName("sort").keyType(KeyType.RANGE).build()),
        ProvisionedThroughput.builder().readCapacityUnits(1L).writeCapacityUnits(1L).build());
  }

  /**
   * Attribute types match the table definition: id is a number, while sort and name are strings.
   */
  private static Map<String, AttributeValue> item(String id, String sort, String name) {
    return Map.of("id", AttributeValue.builder().n(id).build(), "sort", AttributeValue.builder().s(sort).build(),
        "name", AttributeValue.builder().s(name).build());
  }

  @Test
  void tables() {
    DynamoDbModule dynamoDb = container.dynamodb();
    createTable(dynamoDb, "orders");
    createTable(dynamoDb, "customers");
    // Expects the tables in the order they were created.
    assertEquals(List.of("orders", "customers"), dynamoDb.listTables());
    assertEquals(TableStatus.ACTIVE, dynamoDb.describeTable("orders").tableStatus());

    dynamoDb.deleteTable("customers");
    assertEquals(List.of("orders"), dynamoDb.listTables());
    dynamoDb.deleteAllTables();
    assertEquals(List.of(), dynamoDb.listTables());
    // A deleted table is gone, so describing it throws ResourceNotFoundException.
    assertThrows(ResourceNotFoundException.class, () -> dynamoDb.describeTable("orders"));
  }

  @Test
  void items() {
    DynamoDbModule dynamoDb = container.dynamodb();
    createTable(dynamoDb, "orders");
    createTable(dynamoDb, "customers");
    dynamoDb.putItem("orders", item("1", "a", "first"));
    dynamoDb.putItem("orders", item("1", "b", "second"));
    dynamoDb.putItem("orders", item("2", "a", "third"));
    // This has the same key as the first put, (1, a), so it replaces that item rather than adding
    // one.
    dynamoDb.putItem("orders", item("1", "a", "replaced"));
    dynamoDb.putItem("customers", item("7", "a", "customer"));

    Map<String, AttributeValue> key = Map.of("id", AttributeValue.builder().n("1").build(), "sort", AttributeValue.builder().s("a").build());
    assertEquals("replaced", dynamoDb.getItem("orders", key).get("name").s());
    // Four puts into orders on three distinct keys leave three items.
    assertEquals(3, dynamoDb.scan("orders").size());
    // Items (1, a) and (1, b) share id 1, so the query yields two.
    assertEquals(2, dynamoDb.query("orders", "id", "1", "#id").size());

    dynamoDb.deleteItems("orders");
    assertTrue(dynamoDb.scan("orders").isEmpty());
    // deleteItems touched only orders, so customers still holds its one item.
    assertEquals(1, dynamoDb.scan("customers").size());
    // deleteAllItems empties customers as well, not only orders.
    dynamoDb.deleteAllItems();
    assertTrue(dynamoDb.scan("customers").isEmpty());
  }
}
