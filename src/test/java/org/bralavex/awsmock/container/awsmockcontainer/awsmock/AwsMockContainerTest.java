/*
 * Checks AwsMockContainer start and reuse, the lifecycle calls, service selection, and failure
 * when no Docker daemon answers. The class does not extend AwsMockTestBase, but calling its static
 * members initializes it. That starts DockerDaemonStub and sets the DOCKER_HOST property before
 * any container is built. Each test removes the containers it starts.
 */
package org.bralavex.awsmock.container.awsmockcontainer.awsmock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bralavex.awsmock.container.awsmockcontainer.AwsMockTestBase;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.bralavex.awsmock.container.awsmockcontainer.util.HttpUtils;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.exception.SdkException;

class AwsMockContainerTest {

  @Test
  void startCreatesRunsAndReusesTheContainer() {
    // With two containers of the image present, the reuse check below can pass only if the lookup
    // also matches the gateway host port.
    AwsMockTestBase.startedContainer(); // another container of the image, on other ports
    AwsMockContainer container = AwsMockTestBase.startedContainer();
    assertTrue(container.isContainerRunning());
    assertEquals("latest", container.getAwsmockVersion());
    assertEquals("eu-central-1", container.getRegion());
    assertEquals("http://localhost:" + container.getGatewayPort(), container.getEndpoint());

    // Fixed ports equal to the first container's let start find that container by image and
    // gateway port, so it reuses its ID instead of creating another.
    AwsMockContainer second = AwsMockContainer.builder().fixedPorts(container.getGatewayPort(), container.getMonitoringPort()).build();
    second.start();
    assertEquals(container.getContainerId(), second.getContainerId());
    // Removes every container of the image, including the one started first.
    container.cleanupContainers(AwsMockTestBase.IMAGE);
  }

  @Test
  void versionConstructorStartsWithDefaults() {
    AwsMockContainer.builder().dockerConnection(AwsMockTestBase.DOCKER_HOST).randomPorts();
    // The version is expected to pick the image tag, which is why cleanup names the 1.2.3 image
    // instead of IMAGE.
    AwsMockContainer container = new AwsMockContainer("1.2.3");
    container.start();
    assertEquals("1.2.3", container.getAwsmockVersion());
    container.cleanupContainers("example-user/awsmock:1.2.3");
  }

  @Test
  void lifecycleCallsReachTheContainer() {
    AwsMockContainer container = AwsMockTestBase.startedContainer();
    container.stopContainer();
    assertFalse(container.isContainerRunning());
    container.start();
    container.killContainer();
    assertFalse(container.isContainerRunning());
    container.removeContainer();
    // Once the container is removed, inspecting it throws, which the test checks as a
    // RuntimeException.
    assertThrows(RuntimeException.class, container::isContainerRunning);

    container = AwsMockTestBase.startedContainer();
    // A container built from only an ID controls an existing container without starting one.
    AwsMockContainer byId = AwsMockContainer.builder().containerId(container.getContainerId()).build();
    assertTrue(byId.isContainerRunning());
    byId.stopContainer();
    assertFalse(byId.isContainerRunning());
    byId.removeContainer();
    // Checks the original object, which holds the same ID as byId, so the removal shows through
    // it.
    assertThrows(RuntimeException.class, container::isContainerRunning);

    container = AwsMockTestBase.startedContainer();
    // A container with default settings is enough to stop and remove every container of the image.
    new AwsMockContainer().cleanupContainers(AwsMockTestBase.IMAGE);
    assertThrows(RuntimeException.class, container::isContainerRunning);
  }

  @Test
  void onlyTheBuildersServicesAnswer() {
    // Only sqs is enabled, so the KMS call below is expected to fail in the SDK.
    AwsMockContainer container = AwsMockContainer.builder().dockerConnection(AwsMockTestBase.DOCKER_HOST).randomPorts().services(new String[]{"sqs"}).build();
    container.start();
    assertEquals(List.of(), container.sqs().listQueues());
    assertThrows(SdkException.class, () -> container.kms().listKeys());
    container.cleanupContainers(AwsMockTestBase.IMAGE);
  }

  @Test
  void startWithoutDockerDaemonFails() throws Exception {
    // The port was free when it was picked and nothing listens there, so start cannot reach a
    // daemon.
    AwsMockContainer container = AwsMockContainer.builder().dockerConnection("tcp://localhost:" + HttpUtils.getRandomPort()).build();
    assertThrows(AwsMockException.class, container::start);
  }
}
