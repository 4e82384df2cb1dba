package org.bralavex.awsmock.container.awsmockcontainer;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bralavex.awsmock.container.awsmockcontainer.awsmock.AwsMockContainer;
import org.bralavex.awsmock.container.awsmockcontainer.util.HttpUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import stubs.DockerDaemonStub;

/**
 * Starts the Docker daemon stand-in once per test JVM and points DOCKER_HOST at it; each test class gets a started
 * container, whose infrastructure is cleaned before each test.
 */
public abstract class AwsMockTestBase {

  public static final String IMAGE = "example-user/awsmock:latest";

  /** The Docker connection, tcp://localhost:&lt;port&gt; */
  public static final String DOCKER_HOST;

  static {
    try {
      int port = HttpUtils.getRandomPort();
      new DockerDaemonStub(port).start();
      DOCKER_HOST = "tcp://localhost:" + port;
      System.setProperty("DOCKER_HOST", DOCKER_HOST);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  protected static AwsMockContainer container;

  /** A started container on random ports */
  public static AwsMockContainer startedContainer() {
    AwsMockContainer started = AwsMockContainer.builder().randomPorts().build();
    started.start();
    return started;
  }

  @BeforeAll
  static void startContainer() {
    container = startedContainer();
  }

  @BeforeEach
  void cleanInfrastructure() {
    container.cleanInfrastructure();
  }

  @AfterAll
  static void removeContainer() {
    container.cleanupContainers(IMAGE);
  }
}
