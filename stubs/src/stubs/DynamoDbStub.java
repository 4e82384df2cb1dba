/*
 * STAND-IN: the DynamoDB part of the awsmock gateway stand-in (AWS JSON 1.0, X-Amz-Target:
 * DynamoDB_20120810.<Action>). Tables and their items are held in memory; items are keyed by the attributes of the
 * table's key schema.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.AwsMockGatewayStub.AwsError;

/**
 * DynamoDB tables in memory, each defined by its infrastructure entry: TableName, KeySchema and AttributeDefinitions.
 */
class DynamoDbStub extends AwsMockGatewayStub.StubModule {

  /** The key condition that the library sends: '#alias = :name' */
  private static final Pattern KEY_CONDITION = Pattern.compile("\\s*(#?[\\w.-]+)\\s*=\\s*(:[\\w.-]+)\\s*");

  /** The item data that one Scan page holds at most, as DynamoDB documents it */
  private static final int SCAN_PAGE_SIZE = 1024 * 1024;

  private final AwsMockGatewayStub gateway;
  private final Map<String, Table> tables = new LinkedHashMap<>();

  private static final class Table {
    final ObjectNode definition;
    final long created = System.currentTimeMillis() / 1000;
    final Map<String, JsonNode> items = new LinkedHashMap<>();

    Table(ObjectNode definition) {
      this.definition = definition;
    }

    /** The item's key attributes, as the map key of the item */
    String key(JsonNode item) {
      return keyOf(item).toString();
    }

    /** The key of a GetItem or DeleteItem request, which must hold the key attributes and no others */
    String exactKey(JsonNode key) {
      if (key.size() != definition.get("KeySchema").size()) {
        throw new AwsError("ValidationException", "The provided key element does not match the schema");
      }
      return key(key);
    }

    /** The item's key attributes */
    ObjectNode keyOf(JsonNode item) {
      ObjectNode key = AwsMockGatewayStub.JSON.createObjectNode();
      for (JsonNode element : definition.get("KeySchema")) {
        String name = element.get("AttributeName").asText();
        if (!item.has(name)) {
          throw new AwsError("ValidationException", "Missing key attribute: " + name);
        }
        key.set(name, item.get(name));
      }
      return key;
    }
  }

  DynamoDbStub(AwsMockGatewayStub gateway) {
    this.gateway = gateway;
  }

  @Override
  synchronized JsonNode call(String action, JsonNode request) {
    ObjectNode result = AwsMockGatewayStub.JSON.createObjectNode();
    switch (action) {
      case "CreateTable" -> {
        if (tables.containsKey(text(request, "TableName"))) {
          throw new AwsError("ResourceInUseException", "Table exists: " + request.get("TableName").asText());
        }
        importResource(request);
        result.set("TableDescription", describe(table(request)));
      }
      // All names come back in one reply, with Limit and ExclusiveStartTableName ignored, unlike
      // DynamoDB, which pages the list.
      case "ListTables" -> tables.keySet().forEach(result.putArray("TableNames")::add);
      case "DescribeTable" -> result.set("Table", describe(table(request)));
      case "DeleteTable" -> result.set("TableDescription", describe(tables.remove(table(request).definition.get("TableName").asText())));
      case "PutItem" -> {
        Table table = table(request);
        table.items.put(table.key(request.get("Item")), request.get("Item"));
      }
      case "GetItem" -> {
        Table table = table(request);
        JsonNode item = table.items.get(table.exactKey(request.get("Key")));
        if (item != null) {
          result.set("Item", item);
        }
      }
      case "Scan" -> {
        // A page ends once it holds 1 MB of item data; LastEvaluatedKey then is the key of its last item
        Table table = table(request);
        List<JsonNode> all = new ArrayList<>(table.items.values());
        int from = request.hasNonNull("ExclusiveStartKey")
            ? new ArrayList<>(table.items.keySet()).indexOf(table.key(request.get("ExclusiveStartKey"))) + 1 : 0;
        ArrayNode items = result.putArray("Items");
        // Page size here counts the characters of each item's JSON text, and Limit and
        // FilterExpression are ignored, unlike DynamoDB, which sizes items by its own encoding and
        // honors both.
        for (int size = 0; from < all.size() && size < SCAN_PAGE_SIZE; from++) {
          items.add(all.get(from));
          size += all.get(from).toString().length();
        }
        if (from < all.size()) {
          result.set("LastEvaluatedKey", table.keyOf(items.get(items.size() - 1)));
        }
        result.put("Count", items.size()).put("ScannedCount", items.size());
      }
      case "Query" -> {
        Table table = table(request);
        Matcher condition = KEY_CONDITION.matcher(text(request, "KeyConditionExpression"));
        if (!condition.matches()) {
          throw new AwsError("ValidationException", "Unsupported key condition: " + request.get("KeyConditionExpression").asText());
        }
        String name = condition.group(1).startsWith("#") ? text(request.path("ExpressionAttributeNames"), condition.group(1)) : condition.group(1);
        JsonNode value = request.path("ExpressionAttributeValues").get(condition.group(2));
        ArrayNode items = result.putArray("Items");
        // A single 'name = value' on any attribute is accepted and matched across all items,
        // unlike DynamoDB, which requires the partition key, allows a sort key condition joined by
        // AND, and counts in ScannedCount only the items the key condition reached.
        table.items.values().stream().filter(i -> Objects.equals(i.get(name), value)).forEach(items::add);
        result.put("Count", items.size()).put("ScannedCount", table.items.size());
      }
      case "DeleteItem" -> {
        Table table = table(request);
        table.items.remove(table.exactKey(request.get("Key")));
      }
      default -> super.call(action, request);
    }
    return result;
  }

  private Table table(JsonNode request) {
    Table table = tables.get(text(request, "TableName"));
    if (table == null) {
      throw new AwsError("com.amazonaws.dynamodb.v20120810#ResourceNotFoundException",
          "Requested resource not found: Table: " + request.get("TableName").asText() + " not found");
    }
    return table;
  }

  private ObjectNode describe(Table table) {
    ObjectNode description = table.definition.deepCopy();
    // TableStatus is always ACTIVE, unlike DynamoDB, which answers CreateTable with CREATING and
    // DeleteTable with DELETING.
    return description.put("TableArn", "arn:aws:dynamodb:" + gateway.region + ":" + gateway.accountId + ":table/"
            + description.get("TableName").asText())
        .put("TableStatus", "ACTIVE").put("ItemCount", table.items.size()).put("CreationDateTime", table.created);
  }

  @Override
  synchronized void importResource(JsonNode resource) {
    ObjectNode definition = AwsMockGatewayStub.JSON.createObjectNode().put("TableName", text(resource, "TableName"));
    definition.set("KeySchema", resource.get("KeySchema"));
    definition.set("AttributeDefinitions", resource.get("AttributeDefinitions"));
    tables.put(definition.get("TableName").asText(), new Table(definition));
  }

  @Override
  synchronized void exportResources(ArrayNode resources) {
    tables.values().forEach(t -> resources.add(t.definition.deepCopy()));
  }

  @Override
  synchronized void clean() {
    tables.clear();
  }

  @Override
  synchronized void cleanObjects() {
    tables.values().forEach(t -> t.items.clear());
  }
}
