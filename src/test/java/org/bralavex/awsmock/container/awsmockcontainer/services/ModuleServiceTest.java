/*
 * Tests the container-wide management calls. It reads the reported config, sets valid and invalid
 * log levels, and stops and restarts a module. It imports infrastructure from a file and from a
 * string, exports it and cleans it, and checks that cleaning objects empties resources without
 * removing them. INFRASTRUCTURE is the shared input: one queue, one parameter and one table.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bralavex.awsmock.container.awsmockcontainer.AwsMockTestBase;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

class ModuleServiceTest extends AwsMockTestBase {

  /**
   * The table's hash key "id" is numeric (type N), which is why the item put later sets its id
   * with n("1").
   */
  private static final String INFRASTRUCTURE = """
      {"sqs": [{"QueueName": "orders"}],
       "ssm": [{"Name": "/app/mode", "Value": "test"}],
       "dynamodb": [{"TableName": "items", "KeySchema": [{"AttributeName": "id", "KeyType": "HASH"}],
                     "AttributeDefinitions": [{"AttributeName": "id", "AttributeType": "N"}]}]}""";

  @Test
  void configAndLogLevel() {
    assertEquals("latest", container.getConfig().getVersion());
    assertEquals("000000000000", container.getConfig().getAccessId());
    container.setLogLevel("debug");
    // An unknown level name is rejected with AwsMockException, while "debug" above is accepted.
    assertThrows(AwsMockException.class, () -> container.setLogLevel("loud"));
  }

  @Test
  void stoppedModuleAnswersNoRequests() {
    container.stopModule("sqs");
    // While the module is stopped the server refuses SQS calls, so the failure surfaces as an SDK
    // exception rather than an AwsMockException.
    assertThrows(SdkException.class, () -> container.sqs().listQueues());
    container.startModule("sqs");
    // After a restart the module answers again; the list is empty because this test creates no
    // queue.
    assertEquals(List.of(), container.sqs().listQueues());
    assertThrows(AwsMockException.class, () -> container.stopModule("nosuchmodule"));
  }

  @Test
  void importExportAndCleanInfrastructure(@TempDir Path dir) throws Exception {
    File file = Files.writeString(dir.resolve("infrastructure.json"), INFRASTRUCTURE).toFile();
    container.importInfrastructure(file);
    assertEquals("test", container.ssm().getParameter("/app/mode"));
    // This export is taken while the imported resources exist and is imported again after cleaning
    // to restore them.
    String exported = container.exportInfrastructure();

    // Cleaning infrastructure removes the resources themselves, not just their contents: queues
    // and tables are gone.
    container.cleanInfrastructure();
    assertTrue(container.sqs().listQueues().isEmpty());
    assertTrue(container.dynamodb().listTables().isEmpty());

    container.importInfrastructure(exported);
    assertEquals(1, container.sqs().listQueues().size());
    assertEquals(List.of("items"), container.dynamodb().listTables());
    // Exporting after re-importing an export gives identical text, so import and export must
    // round-trip without loss or reordering.
    assertEquals(exported, container.exportInfrastructure());

    // A file path that does not exist fails with AwsMockException.
    assertThrows(AwsMockException.class, () -> container.importInfrastructure(dir.resolve("missing.json").toFile()));
  }

  @Test
  void cleanObjectsEmptiesOnlyTheNamedModules() {
    container.importInfrastructure(INFRASTRUCTURE);
    String queueUrl = container.sqs().getQueueUrl("orders");
    container.sqs().sendMessage(queueUrl, "hello");
    container.dynamodb().putItem("items", Map.of("id", AttributeValue.builder().n("1").build()));

    // Only the named module is emptied: the queue's message is gone while the table keeps its one
    // item.
    container.cleanObjects("sqs");
    assertEquals(0, container.sqs().getAvailableMessageCount(queueUrl));
    assertEquals(1, container.dynamodb().scan("items").size());

    // With no names every module's objects are emptied, yet the queue itself survives.
    container.cleanObjects();
    assertTrue(container.dynamodb().scan("items").isEmpty());
    assertEquals(1, container.sqs().listQueues().size());
  }
}
