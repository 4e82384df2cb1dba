/*
 * Tests the Lambda helpers against functions declared by importing an infrastructure document
 * rather than created through the module. One function gets code from a zip built in a temporary
 * folder, is invoked synchronously and asynchronously, and then the functions are listed and
 * deleted. A second test checks the results for a zip file that does not exist and for a function
 * name that was never declared.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bralavex.awsmock.container.awsmockcontainer.AwsMockTestBase;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.lambda.model.FunctionConfiguration;

class LambdaModuleTest extends AwsMockTestBase {

  /**
   * Both tests import this document; the listing below is expected in the same order, "upper" then
   * "other".
   */
  private static final String FUNCTIONS = """
      {"lambda": [{"FunctionName": "upper", "Runtime": "provided", "Handler": "handler.sh"},
                  {"FunctionName": "other", "Runtime": "provided", "Handler": "handler.sh"}]}""";

  @Test
  void functions(@TempDir Path dir) throws Exception {
    container.importInfrastructure(FUNCTIONS);
    LambdaModule lambda = container.lambda();
    File zip = dir.resolve("upper.zip").toFile();
    // Closing the stream at the end of the block finishes the archive, so the file is complete
    // before updateFunctionCode reads it.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("handler.sh"));
      // The handler upper-cases whatever it reads: piped through tr, the event {"text":"hello"}
      // becomes {"TEXT":"HELLO"}, the result expected below.
      out.write("tr a-z A-Z\n".getBytes(StandardCharsets.UTF_8));
    }
    lambda.updateFunctionCode("upper", zip);
    assertEquals("{\"TEXT\":\"HELLO\"}", lambda.invokeFunctionSynchronously("upper", "{\"text\":\"hello\"}"));
    // 202 is the status Lambda gives for an accepted asynchronous invocation, which returns no
    // function output.
    assertEquals(202, lambda.invokeFunctionAsynchronously("upper", "{}"));
    assertEquals(List.of("upper", "other"), lambda.listFunctions().stream().map(FunctionConfiguration::functionName).toList());

    lambda.deleteLambdaFunction("upper");
    assertEquals(1, lambda.listFunctions().size());
    lambda.deleteAllLambdaFunctions();
    assertEquals(List.of(), lambda.listFunctions());
  }

  @Test
  void failures(@TempDir Path dir) {
    container.importInfrastructure(FUNCTIONS);
    LambdaModule lambda = container.lambda();
    // A zip path that does not exist fails with the library's AwsMockException, not an SDK
    // exception.
    assertThrows(AwsMockException.class, () -> lambda.updateFunctionCode("upper", dir.resolve("missing.zip").toFile()));
    // Invoking an undeclared function gives null instead of throwing.
    assertNull(lambda.invokeFunctionSynchronously("missing", "{}"));
  }
}
