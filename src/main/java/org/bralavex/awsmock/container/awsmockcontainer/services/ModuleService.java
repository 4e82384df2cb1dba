package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.bralavex.awsmock.container.awsmockcontainer.dto.module.Config;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Management of the AwsMock server through its gateway. It speaks our own plain management protocol over HTTP:
 * <ul>
 *   <li>GET /_awsmock/config: the server's config as JSON</li>
 *   <li>PUT /_awsmock/loglevel: the level as the body</li>
 *   <li>POST /_awsmock/modules/&lt;name&gt;/start and .../stop</li>
 *   <li>POST /_awsmock/infrastructure/import with the JSON document as the body, GET /_awsmock/infrastructure/export,
 *   POST /_awsmock/infrastructure/clean</li>
 *   <li>POST /_awsmock/objects/clean: the body a JSON array of module names, empty for every module</li>
 * </ul>
 * A non-2xx answer ends in AwsMockException.
 */
public class ModuleService {

  private static final Logger log = LoggerFactory.getLogger(ModuleService.class);

  /**
   * How long waitForContainer waits for the gateway, in milliseconds
   */
  private static final long WAIT_TIMEOUT = 60_000;

  /**
   * Pause between two tries of waitForContainer, in milliseconds
   */
  private static final long WAIT_INTERVAL = 250;

  private static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final HttpClient httpClient = HttpClient.newHttpClient();

  private final String baseUrl;

  /**
   * @param baseUrl gateway base URL, e.g. 'http://localhost:4566'
   */
  public ModuleService(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * Waits until the gateway answers with its config.
   *
   * @throws InterruptedException if interrupted while waiting
   * @throws IOException never thrown itself; a gateway that stays unreachable ends in AwsMockException
   */
  public void waitForContainer() throws InterruptedException, IOException {
    long deadline = System.currentTimeMillis() + WAIT_TIMEOUT;
    while (true) {
      try {
        getConfig();
        log.debug("Gateway answers, url: {}", baseUrl);
        return;
      } catch (AwsMockException ex) {
        if (System.currentTimeMillis() > deadline) {
          throw new AwsMockException("Gateway did not answer within " + WAIT_TIMEOUT + " ms, url: " + baseUrl, ex);
        }
        Thread.sleep(WAIT_INTERVAL);
      }
    }
  }

  /**
   * Returns the server's current config.
   *
   * @return config
   */
  public Config getConfig() throws AwsMockException {
    String json = send("GET", "/_awsmock/config", null);
    try {
      return objectMapper.readValue(json, Config.class);
    } catch (JsonProcessingException ex) {
      throw new AwsMockException("Invalid config", ex);
    }
  }

  /**
   * Sets the server's log level.
   *
   * @param level log level, e.g. 'debug'
   */
  public void setLogLevel(String level) throws AwsMockException {
    send("PUT", "/_awsmock/loglevel", level);
  }

  /**
   * Starts a module.
   *
   * @param name module name, e.g. 'sqs'
   */
  public void startModule(String name) throws AwsMockException {
    send("POST", "/_awsmock/modules/" + name + "/start", "");
  }

  /**
   * Stops a module.
   *
   * @param name module name, e.g. 'sqs'
   */
  public void stopModule(String name) throws AwsMockException {
    send("POST", "/_awsmock/modules/" + name + "/stop", "");
  }

  /**
   * Imports an infrastructure.
   *
   * @param infrastructure infrastructure JSON document
   */
  public void importInfrastructure(String infrastructure) throws AwsMockException {
    send("POST", "/_awsmock/infrastructure/import", infrastructure);
  }

  /**
   * Exports the infrastructure.
   *
   * @return infrastructure JSON document
   */
  public String exportInfrastructure() throws AwsMockException {
    return send("GET", "/_awsmock/infrastructure/export", null);
  }

  /**
   * Removes every resource.
   */
  public void cleanInfrastructure() throws AwsMockException {
    send("POST", "/_awsmock/infrastructure/clean", "");
  }

  /**
   * Empties the objects of every module.
   */
  public void cleanObjects() throws AwsMockException {
    cleanObjects(new String[0]);
  }

  /**
   * Empties the objects of a module.
   *
   * @param module module name
   */
  public void cleanObjects(String module) throws AwsMockException {
    cleanObjects(new String[]{module});
  }

  /**
   * Empties the objects of the modules, of every module when none is given.
   *
   * @param modules module names
   */
  public void cleanObjects(String... modules) throws AwsMockException {
    try {
      send("POST", "/_awsmock/objects/clean", objectMapper.writeValueAsString(Arrays.asList(modules)));
    } catch (JsonProcessingException ex) {
      throw new AwsMockException("Invalid module names", ex);
    }
  }

  /**
   * Sends a management request.
   *
   * @return response body
   */
  private String send(String method, String path, String body) {
    HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build();
    HttpResponse<String> response;
    try {
      response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    } catch (IOException ex) {
      throw new AwsMockException(method + " " + path + " failed: " + ex.getMessage(), ex);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new AwsMockException(method + " " + path + " interrupted", ex);
    }
    if (response.statusCode() / 100 != 2) {
      log.error("{} {} failed, statusCode: {} body: {}", method, path, response.statusCode(), response.body());
      throw new AwsMockException(method + " " + path + " failed: " + response.body(), response.statusCode());
    }
    log.debug("{} {} done, statusCode: {}", method, path, response.statusCode());
    return response.body();
  }
}
