/*
 * STAND-IN: a plain replacement for the Docker daemon, as no Docker engine runs here. It answers, on a local TCP port,
 * the Docker Engine HTTP API requests that the library's DockerService sends through docker-java (paths with or
 * without the /vX.Y prefix), from networks, images and containers held in memory. When a container of the awsmock
 * image starts, it runs the awsmock gateway stand-in on the host port published for 4566, with the image's tag as the
 * server's version; stop, kill and remove end it.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The Docker daemon stand-in. Run alone with: {@code DockerDaemonStub [port]} (default 2375).
 */
public class DockerDaemonStub {

  private static final String AWSMOCK_IMAGE = "example-user/awsmock";

  private final HttpServer server;
  private final Map<String, String> networks = new LinkedHashMap<>();
  private final Set<String> images = new HashSet<>();
  private final Map<String, Container> containers = new LinkedHashMap<>();

  private static final class Container {
    final String id = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    final String image;
    final ObjectNode hostConfig;
    final JsonNode exposedPorts;
    AwsMockGatewayStub gateway;
    boolean running;

    Container(JsonNode create) {
      image = create.path("Image").asText();
      hostConfig = create.hasNonNull("HostConfig") ? (ObjectNode) create.get("HostConfig") : AwsMockGatewayStub.JSON.createObjectNode();
      exposedPorts = create.path("ExposedPorts");
    }
  }

  /** An error answer of the daemon */
  private static final class DockerError extends RuntimeException {
    final int status;

    DockerError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /**
   * @param port local TCP port to listen on
   */
  public DockerDaemonStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "docker-daemon-stub");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", this::handle);
  }

  /** Starts serving. */
  public void start() {
    server.start();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2375;
    new DockerDaemonStub(port).start();
    System.out.println("Docker daemon stand-in listening on tcp://localhost:" + port);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    byte[] body = exchange.getRequestBody().readAllBytes();
    try {
      Object answer = answer(method, path, query, body);
      if (answer instanceof Integer status) {
        AwsMockGatewayStub.send(exchange, status, "application/json", new byte[0]);
      } else if (answer instanceof String text) {
        AwsMockGatewayStub.send(exchange, 200, text.startsWith("{") ? "application/json" : "text/plain", text.getBytes(StandardCharsets.UTF_8));
      } else {
        JsonNode json = (JsonNode) answer;
        int status = method.equals("POST") && json.has("Id") ? 201 : 200;
        AwsMockGatewayStub.send(exchange, status, "application/json", AwsMockGatewayStub.JSON.writeValueAsBytes(json));
      }
    } catch (IOException | RuntimeException ex) {
      int status = ex instanceof DockerError error ? error.status : 500;
      byte[] message = AwsMockGatewayStub.JSON.writeValueAsBytes(AwsMockGatewayStub.JSON.createObjectNode().put("message", String.valueOf(ex.getMessage())));
      AwsMockGatewayStub.send(exchange, status, "application/json", message);
    }
  }

  /** Answers one request: an Integer is a status without body, a String plain text, else JSON. */
  private synchronized Object answer(String method, String path, Map<String, String> query, byte[] body) throws IOException {
    String[] parts = path.split("/");
    String request = method + " " + path;
    if (request.equals("GET /_ping")) {
      return "OK";
    } else if (request.equals("GET /networks")) {
      List<String> names = filter(query, "name");
      ArrayNode list = AwsMockGatewayStub.JSON.createArrayNode();
      networks.forEach((name, id) -> {
        if (names == null || names.contains(name)) {
          list.addObject().put("Name", name).put("Id", id).put("Driver", "bridge");
        }
      });
      return list;
    } else if (request.equals("POST /networks/create")) {
      String name = AwsMockGatewayStub.JSON.readTree(body).path("Name").asText();
      return AwsMockGatewayStub.JSON.createObjectNode().put("Id", networks.computeIfAbsent(name, n -> UUID.randomUUID().toString())).put("Warning", "");
    } else if (method.equals("GET") && path.startsWith("/images/") && path.endsWith("/json")) {
      String image = path.substring("/images/".length(), path.length() - "/json".length());
      // Only the exact name pulled, with its tag, is found here; Docker also resolves a name
      // without a tag to :latest and accepts image IDs.
      if (!images.contains(image)) {
        throw new DockerError(404, "No such image: " + image);
      }
      // This Id is a hash of the name string, not the content digest Docker reports.
      ObjectNode inspect = AwsMockGatewayStub.JSON.createObjectNode().put("Id", "sha256:" + Integer.toHexString(image.hashCode()));
      inspect.putArray("RepoTags").add(image);
      return inspect;
    } else if (request.equals("POST /images/create")) {
      String image = query.get("fromImage");
      if (query.get("tag") != null && !query.get("tag").isEmpty()) {
        image += ":" + query.get("tag");
      } else if (image.lastIndexOf(':') <= image.lastIndexOf('/')) {
        image += ":latest";
      }
      // Nothing is downloaded and any name is accepted, where Docker fails for an image the
      // registry does not have.
      images.add(image);
      return "{\"status\":\"Pulling from " + query.get("fromImage") + "\"}\n{\"status\":\"Status: Downloaded newer image for " + image + "\"}\n";
    } else if (request.equals("GET /containers/json")) {
      List<String> ancestors = filter(query, "ancestor");
      ArrayNode list = AwsMockGatewayStub.JSON.createArrayNode();
      for (Container container : containers.values()) {
        if ((container.running || "true".equals(query.get("all")) || "1".equals(query.get("all")))
            && (ancestors == null || ancestors.contains(container.image))) {
          ObjectNode item = list.addObject().put("Id", container.id).put("Image", container.image)
              .put("State", container.running ? "running" : "exited").put("Status", container.running ? "Up" : "Exited (0)");
          item.putArray("Names").add("/" + container.id.substring(0, 12));
          ArrayNode ports = item.putArray("Ports");
          if (container.running) {
            container.hostConfig.path("PortBindings").fields().forEachRemaining(e -> e.getValue().forEach(b ->
                ports.addObject().put("PrivatePort", Integer.parseInt(e.getKey().split("/")[0])).put("PublicPort", b.path("HostPort").asInt())
                    .put("Type", e.getKey().split("/")[1]).put("IP", "0.0.0.0")));
          }
        }
      }
      return list;
    } else if (request.equals("POST /containers/create")) {
      JsonNode create = AwsMockGatewayStub.JSON.readTree(body);
      if (!images.contains(create.path("Image").asText())) {
        throw new DockerError(404, "No such image: " + create.path("Image").asText());
      }
      String network = create.path("HostConfig").path("NetworkMode").asText("default");
      // Only default, bridge and networks created here pass, while Docker also accepts modes such
      // as host and none.
      if (!network.equals("default") && !network.equals("bridge") && !networks.containsKey(network)) {
        throw new DockerError(404, "network " + network + " not found");
      }
      // The create request's name query parameter is ignored; names shown are always "/" plus the
      // first 12 characters of the id.
      Container container = new Container(create);
      containers.put(container.id, container);
      ObjectNode created = AwsMockGatewayStub.JSON.createObjectNode().put("Id", container.id);
      created.putArray("Warnings");
      return created;
    } else if (parts.length >= 3 && parts[1].equals("containers")) {
      Container container = containers.get(parts[2]);
      if (container == null) {
        throw new DockerError(404, "No such container: " + parts[2]);
      }
      String action = parts.length > 3 ? method + " " + parts[3] : method;
      return switch (action) {
        case "GET json" -> inspect(container);
        case "POST start" -> {
          if (container.running) {
            yield 304;
          }
          startGateway(container);
          container.running = true;
          yield 204;
        }
        case "POST stop", "POST kill" -> {
          if (!container.running) {
            if (action.equals("POST kill")) {
              throw new DockerError(409, "Container " + container.id + " is not running");
            }
            yield 304;
          }
          stopGateway(container);
          yield 204;
        }
        case "DELETE" -> {
          // Only force=true forces removal here; Docker also treats other values such as 1 as
          // true.
          if (container.running && !"true".equals(query.get("force"))) {
            throw new DockerError(409, "You cannot remove a running container " + container.id + ". Stop the container before attempting removal or force remove");
          }
          stopGateway(container);
          containers.remove(container.id);
          yield 204;
        }
        default -> throw new DockerError(404, "page not found: " + request);
      };
    }
    throw new DockerError(404, "page not found: " + request);
  }

  private ObjectNode inspect(Container container) {
    ObjectNode inspect = AwsMockGatewayStub.JSON.createObjectNode().put("Id", container.id).put("Name", "/" + container.id.substring(0, 12))
        .put("Image", "sha256:" + Integer.toHexString(container.image.hashCode()));
    inspect.putObject("Config").put("Image", container.image).set("ExposedPorts", container.exposedPorts);
    inspect.putObject("State").put("Running", container.running).put("Status", container.running ? "running" : "exited");
    inspect.set("HostConfig", container.hostConfig);
    ObjectNode ports = inspect.putObject("NetworkSettings").putObject("Ports");
    if (container.running) {
      ports.setAll((ObjectNode) container.hostConfig.path("PortBindings").deepCopy());
    }
    return inspect;
  }

  /** Runs the awsmock gateway stand-in for a container of the awsmock image. */
  private void startGateway(Container container) throws IOException {
    int colon = container.image.lastIndexOf(':');
    if (!container.image.substring(0, colon).equals(AWSMOCK_IMAGE)) {
      // For any other image nothing runs, yet start still marks the container running.
      return;
    }
    JsonNode bindings = container.hostConfig.path("PortBindings").path("4566/tcp");
    if (bindings.isEmpty()) {
      throw new DockerError(500, "Gateway port 4566 is not published");
    }
    // HostPort is read as a number, so an empty HostPort gives 0 here, where Docker picks a free
    // host port and reports it.
    container.gateway = new AwsMockGatewayStub(bindings.get(0).path("HostPort").asInt(), container.image.substring(colon + 1));
    container.gateway.start();
  }

  private void stopGateway(Container container) {
    if (container.gateway != null) {
      container.gateway.stop();
      container.gateway = null;
    }
    container.running = false;
  }

  /** The values of one filter of the 'filters' query parameter, or null if it is not given */
  private static List<String> filter(Map<String, String> query, String name) throws IOException {
    if (!query.containsKey("filters")) {
      return null;
    }
    JsonNode values = AwsMockGatewayStub.JSON.readTree(query.get("filters")).get(name);
    if (values == null) {
      return null;
    }
    List<String> list = new ArrayList<>();
    values.forEach(v -> list.add(v.asText()));
    return list;
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }
}
