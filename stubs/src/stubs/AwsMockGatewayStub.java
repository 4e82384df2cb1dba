/*
 * STAND-IN: a plain replacement for the awsmock server's gateway, which cannot be had here. It serves the library's
 * management protocol under /_awsmock/ and, on the same port, the parts of the SQS, KMS, SSM, DynamoDB (AWS JSON,
 * told apart by the X-Amz-Target header) and Lambda (REST, under /2015-03-31/functions) APIs that the library's
 * modules call, with state in memory per module. Every module begins stopped (a stopped one answers 503), so only the
 * modules the library starts answer AWS requests; the management protocol always answers. The Docker daemon stand-in
 * starts it when an awsmock container starts.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The awsmock gateway stand-in. Run alone with: {@code AwsMockGatewayStub <port> [version]}.
 */
public class AwsMockGatewayStub {

  static final ObjectMapper JSON = new ObjectMapper();

  /** Modules the server knows */
  static final List<String> MODULE_NAMES =
      List.of("sqs", "sns", "s3", "lambda", "transfer", "cognito", "dynamodb", "kms", "ssm", "secretsmanager");

  /** X-Amz-Target prefix to module name */
  private static final Map<String, String> TARGETS =
      Map.of("AmazonSQS", "sqs", "TrentService", "kms", "AmazonSSM", "ssm", "DynamoDB_20120810", "dynamodb");

  /** Log levels the server knows */
  private static final List<String> LOG_LEVELS = List.of("trace", "verbose", "debug", "info", "warning", "error", "critical");

  /** Log levels at which each request is logged */
  private static final Set<String> REQUEST_LOG_LEVELS = Set.of("debug", "verbose", "trace");

  final String region = "eu-central-1";
  final String accountId = "000000000000";
  final String endpoint;
  private final String version;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "awsmock-gateway");
    thread.setDaemon(true);
    return thread;
  });
  private final Set<String> stopped = ConcurrentHashMap.newKeySet();
  private volatile String logLevel = "info";

  /** Modules with resources, in infrastructure document order */
  private final Map<String, StubModule> modules = new LinkedHashMap<>();
  private final LambdaStub lambda;

  /**
   * @param port gateway port
   * @param version server version to report
   */
  public AwsMockGatewayStub(int port, String version) throws IOException {
    this.version = version;
    this.endpoint = "http://localhost:" + port;
    stopped.addAll(MODULE_NAMES);
    modules.put("sqs", new SqsStub(this));
    modules.put("kms", new KmsStub(this));
    modules.put("ssm", new SsmStub(this));
    modules.put("dynamodb", new DynamoDbStub(this));
    lambda = new LambdaStub(this, executor);
    modules.put("lambda", lambda);
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.setExecutor(executor);
    server.createContext("/", this::handle);
  }

  /** Starts serving. */
  public void start() {
    server.start();
  }

  /** Stops serving. */
  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    AwsMockGatewayStub gateway = new AwsMockGatewayStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "latest");
    gateway.start();
    System.out.println("awsmock gateway stand-in listening on " + gateway.endpoint);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
    String module = target == null ? null : TARGETS.get(target.substring(0, Math.max(0, target.indexOf('.'))));
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (REQUEST_LOG_LEVELS.contains(logLevel)) {
      System.out.println("[awsmock " + logLevel + "] " + method + " " + path + (target == null ? "" : " " + target));
    }
    try {
      if (path.startsWith("/_awsmock/")) {
        manage(exchange, method, path, new String(body, StandardCharsets.UTF_8));
      } else if (module != null) {
        checkRunning(module);
        JsonNode request = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        JsonNode result = modules.get(module).call(target.substring(target.indexOf('.') + 1), request);
        send(exchange, 200, "application/x-amz-json-1.0", JSON.writeValueAsBytes(result));
      } else if (path.startsWith("/2015-03-31/functions")) {
        checkRunning("lambda");
        lambda.handle(exchange, method, path, body);
      } else {
        throw new AwsError(404, "UnknownOperationException", "Unknown operation: " + method + " " + path);
      }
    } catch (AwsError error) {
      ObjectNode node = JSON.createObjectNode().put("__type", error.type).put("message", error.getMessage());
      exchange.getResponseHeaders().add("x-amzn-ErrorType", error.type);
      send(exchange, error.status, "application/x-amz-json-1.0", JSON.writeValueAsBytes(node));
    } catch (RuntimeException | IOException ex) {
      send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
    }
  }

  private void checkRunning(String module) {
    if (stopped.contains(module)) {
      throw new AwsError(503, "ServiceUnavailable", "Module " + module + " is stopped");
    }
  }

  /** The management protocol */
  private void manage(HttpExchange exchange, String method, String path, String body) throws IOException {
    String reply = "";
    String[] parts = path.split("/");
    if (method.equals("GET") && path.equals("/_awsmock/config")) {
      reply = JSON.writeValueAsString(JSON.createObjectNode().put("version", version).put("region", region)
          .put("accessId", accountId).put("endpoint", endpoint).put("accessKeyId", "none").put("secretAccessKey", "none"));
    } else if (method.equals("PUT") && path.equals("/_awsmock/loglevel")) {
      if (!LOG_LEVELS.contains(body.trim().toLowerCase())) {
        send(exchange, 400, "text/plain", ("Unknown log level: " + body).getBytes(StandardCharsets.UTF_8));
        return;
      }
      logLevel = body.trim().toLowerCase();
    } else if (method.equals("POST") && parts.length == 5 && parts[2].equals("modules")) {
      if (!MODULE_NAMES.contains(parts[3])) {
        send(exchange, 404, "text/plain", ("Unknown module: " + parts[3]).getBytes(StandardCharsets.UTF_8));
        return;
      }
      if (parts[4].equals("stop")) {
        stopped.add(parts[3]);
      } else {
        stopped.remove(parts[3]);
      }
    } else if (method.equals("POST") && path.equals("/_awsmock/infrastructure/import")) {
      JsonNode document = JSON.readTree(body);
      modules.forEach((name, module) -> document.path(name).forEach(module::importResource));
    } else if (method.equals("GET") && path.equals("/_awsmock/infrastructure/export")) {
      ObjectNode document = JSON.createObjectNode();
      modules.forEach((name, module) -> module.exportResources(document.putArray(name)));
      reply = JSON.writerWithDefaultPrettyPrinter().writeValueAsString(document);
    } else if (method.equals("POST") && path.equals("/_awsmock/infrastructure/clean")) {
      modules.values().forEach(StubModule::clean);
    } else if (method.equals("POST") && path.equals("/_awsmock/objects/clean")) {
      List<String> names = new ArrayList<>();
      JSON.readTree(body.isBlank() ? "[]" : body).forEach(name -> names.add(name.asText()));
      for (String name : names) {
        if (!MODULE_NAMES.contains(name)) {
          send(exchange, 404, "text/plain", ("Unknown module: " + name).getBytes(StandardCharsets.UTF_8));
          return;
        }
      }
      modules.forEach((name, module) -> {
        if (names.isEmpty() || names.contains(name)) {
          module.cleanObjects();
        }
      });
    } else {
      send(exchange, 404, "text/plain", ("Unknown request: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
  }

  /** Sends a whole response; a 204 or 304 goes without a body. */
  static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    boolean empty = status == 204 || status == 304 || body.length == 0;
    exchange.sendResponseHeaders(status, empty ? -1 : body.length);
    if (!empty) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  /** An AWS error answer */
  static class AwsError extends RuntimeException {
    final int status;
    final String type;

    AwsError(int status, String type, String message) {
      super(message);
      this.status = status;
      this.type = type;
    }

    AwsError(String type, String message) {
      this(400, type, message);
    }
  }

  /** A module with resources in memory */
  abstract static class StubModule {

    /** Answers one AWS JSON action. */
    JsonNode call(String action, JsonNode request) {
      throw new AwsError("UnknownOperationException", "Unknown action: " + action);
    }

    /** Adds one resource of the infrastructure document. */
    abstract void importResource(JsonNode resource);

    /** Adds every resource to the infrastructure document. */
    abstract void exportResources(ArrayNode resources);

    /** Removes every resource. */
    abstract void clean();

    /** Empties the data held inside the resources. */
    void cleanObjects() {
    }

    static String text(JsonNode request, String field) {
      JsonNode value = request.get(field);
      if (value == null || value.isNull()) {
        throw new AwsError("ValidationException", field + " is required");
      }
      return value.asText();
    }
  }
}
