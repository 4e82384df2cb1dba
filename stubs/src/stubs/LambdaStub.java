/*
 * STAND-IN: the Lambda part of the awsmock gateway stand-in (REST, under /2015-03-31/functions). No Lambda runtime
 * can be had here, so a function runs plainly: its ZIP is unpacked and the file named by its handler runs with
 * /bin/sh, the payload on standard input; standard output is the result and a non-zero exit a function error.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import stubs.AwsMockGatewayStub.AwsError;

/**
 * Lambda functions in memory, each held as its infrastructure entry: FunctionName, Runtime, Handler and an optional
 * ZipFile (base64).
 */
class LambdaStub extends AwsMockGatewayStub.StubModule {

  private final AwsMockGatewayStub gateway;
  private final ExecutorService executor;
  private final Map<String, ObjectNode> functions = new LinkedHashMap<>();

  LambdaStub(AwsMockGatewayStub gateway, ExecutorService executor) {
    this.gateway = gateway;
    this.executor = executor;
  }

  /** Serves one request under /2015-03-31/functions. */
  void handle(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
    String[] parts = path.replaceAll("/+$", "").split("/");
    if (parts.length == 3 && method.equals("GET")) {
      ObjectNode result = AwsMockGatewayStub.JSON.createObjectNode();
      synchronized (this) {
        // All functions come back in one reply with Marker and MaxItems not read, unlike Lambda,
        // which pages the list.
        functions.values().forEach(f -> result.withArray("Functions").add(configuration(f)));
      }
      reply(exchange, 200, result);
      return;
    }
    // The name may be given as an ARN, whose last part is the name
    String name = parts.length > 3 ? parts[3].substring(parts[3].lastIndexOf(':') + 1) : "";
    if (parts.length == 4 && method.equals("DELETE")) {
      synchronized (this) {
        functions.remove(function(name).get("FunctionName").asText());
      }
      AwsMockGatewayStub.send(exchange, 204, "application/json", new byte[0]);
    } else if (parts.length == 5 && parts[4].equals("code") && method.equals("PUT")) {
      // Only ZipFile is read; S3Bucket, S3Key and ImageUri, which Lambda also accepts here, are
      // not.
      String zipFile = text(AwsMockGatewayStub.JSON.readTree(body), "ZipFile");
      synchronized (this) {
        reply(exchange, 200, configuration(function(name).put("ZipFile", zipFile)));
      }
    } else if (parts.length == 5 && parts[4].equals("invocations") && method.equals("POST")) {
      ObjectNode function;
      synchronized (this) {
        function = function(name).deepCopy();
      }
      if (!function.hasNonNull("ZipFile")) {
        throw new AwsError(409, "ResourceConflictException", "Function " + name + " has no code");
      }
      if ("Event".equals(exchange.getRequestHeaders().getFirst("X-Amz-Invocation-Type"))) {
        // The run's output or failure is dropped and nothing is retried, unlike Lambda, which
        // retries a failed asynchronous event.
        executor.submit(() -> run(function, body));
        AwsMockGatewayStub.send(exchange, 202, "application/json", new byte[0]);
        return;
      }
      Result result = run(function, body);
      if (result.exitCode != 0) {
        exchange.getResponseHeaders().add("X-Amz-Function-Error", "Unhandled");
      }
      AwsMockGatewayStub.send(exchange, 200, "application/json", result.output);
    } else {
      // CreateFunction, a POST on /2015-03-31/functions, also ends here, so functions come only
      // from importResource.
      throw new AwsError(404, "UnknownOperationException", "Unknown operation: " + method + " " + path);
    }
  }

  private record Result(int exitCode, byte[] output) {
  }

  /** Unpacks the function's ZIP, runs its handler file with /bin/sh and gives back its exit code and standard output. */
  private static Result run(JsonNode function, byte[] payload) throws IOException {
    Path dir = Files.createTempDirectory("lambda");
    try {
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(function.get("ZipFile").asText())))) {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
          Path file = dir.resolve(entry.getName());
          if (entry.isDirectory()) {
            Files.createDirectories(file);
          } else {
            Files.createDirectories(file.getParent());
            Files.copy(zip, file);
          }
        }
      }
      Process process = new ProcessBuilder("/bin/sh", text(function, "Handler")).directory(dir.toFile())
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      try (OutputStream stdin = process.getOutputStream()) {
        stdin.write(payload);
      }
      byte[] output = process.getInputStream().readAllBytes();
      return new Result(process.waitFor(), output);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IOException(ex);
    } finally {
      FileUtils.deleteDirectory(dir.toFile());
    }
  }

  private ObjectNode function(String name) {
    ObjectNode function = functions.get(name);
    if (function == null) {
      throw new AwsError(404, "ResourceNotFoundException", "Function not found: " + name);
    }
    return function;
  }

  private ObjectNode configuration(JsonNode function) {
    String name = function.get("FunctionName").asText();
    return AwsMockGatewayStub.JSON.createObjectNode().put("FunctionName", name)
        .put("FunctionArn", "arn:aws:lambda:" + gateway.region + ":" + gateway.accountId + ":function:" + name)
        .put("Runtime", function.path("Runtime").asText()).put("Handler", function.path("Handler").asText())
        .put("CodeSize", function.hasNonNull("ZipFile") ? Base64.getDecoder().decode(function.get("ZipFile").asText()).length : 0)
        .put("State", "Active").put("LastUpdateStatus", "Successful");
  }

  private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
    AwsMockGatewayStub.send(exchange, status, "application/json", AwsMockGatewayStub.JSON.writeValueAsBytes(body));
  }

  @Override
  synchronized void importResource(JsonNode resource) {
    functions.put(text(resource, "FunctionName"), (ObjectNode) resource.deepCopy());
  }

  @Override
  synchronized void exportResources(ArrayNode resources) {
    functions.values().forEach(f -> resources.add(f.deepCopy()));
  }

  @Override
  synchronized void clean() {
    functions.clear();
  }
}
