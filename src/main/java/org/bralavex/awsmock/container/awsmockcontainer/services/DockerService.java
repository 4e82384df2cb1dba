package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bralavex.awsmock.container.awsmockcontainer.awsmock.AwsMockContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.PullImageResultCallback;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;

/**
 * Talks to the Docker daemon through the docker-java client.
 */
public class DockerService {

  private static final Logger log = LoggerFactory.getLogger(DockerService.class);

  /**
   * Gateway port inside the container
   */
  private static final ExposedPort GATEWAY_PORT = ExposedPort.tcp(4566);

  /**
   * Monitoring port inside the container
   */
  private static final ExposedPort MONITORING_PORT = ExposedPort.tcp(9091);

  /**
   * Network the container joins
   */
  private static final String NETWORK_NAME = "local";

  private String dockerConnection;

  private DockerClient dockerClient;

  /**
   * Set the Docker host, e.g. 'unix:///var/run/docker.sock' or 'tcp://localhost:2375'.
   *
   * @param dockerConnection Docker host URI
   */
  public void setDockerConnection(String dockerConnection) {
    this.dockerConnection = dockerConnection;
  }

  /**
   * Creates the client for the Docker host and pings the daemon.
   *
   * @throws IOException if the daemon does not answer
   */
  public void connect() throws IOException {
    dockerClient = newClient(dockerConnection);
    try {
      dockerClient.pingCmd().exec();
    } catch (RuntimeException ex) {
      throw new IOException("Docker daemon not reachable at " + dockerConnection + ": " + ex.getMessage(), ex);
    }
    log.debug("Connected to docker daemon, host: {}", dockerConnection);
  }

  /**
   * Returns the client; when connect() has not run, makes it on first use from the Docker connection that start() uses.
   */
  private DockerClient client() {
    if (dockerClient == null) {
      dockerClient = newClient(AwsMockContainer.AwsMockContainerBuilder.dockerConnection);
    }
    return dockerClient;
  }

  private static DockerClient newClient(String dockerHost) {
    DockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(dockerHost).build();
    return DockerClientImpl.getInstance(config,
        new ZerodepDockerHttpClient.Builder().dockerHost(config.getDockerHost()).sslConfig(config.getSSLConfig()).build());
  }

  /**
   * Check whether a network exists.
   *
   * @param name network name
   * @return true if the network exists
   */
  public boolean networkExists(String name) {
    return dockerClient.listNetworksCmd().withNameFilter(name).exec().stream().anyMatch(n -> name.equals(n.getName()));
  }

  /**
   * Creates a network.
   *
   * @param name network name
   * @return network ID
   */
  public String createNetwork(String name) {
    return dockerClient.createNetworkCmd().withName(name).exec().getId();
  }

  /**
   * Check whether an image exists locally.
   *
   * @param imageName image name with tag, e.g. 'example-user/awsmock:latest'
   * @return true if the image exists
   */
  public boolean imageExists(String imageName) {
    try {
      dockerClient.inspectImageCmd(imageName).exec();
      return true;
    } catch (NotFoundException ex) {
      return false;
    }
  }

  /**
   * Pulls an image and waits until the pull has ended.
   *
   * @param imageName image name with tag
   * @throws InterruptedException if interrupted while waiting
   */
  public void pullImage(String imageName) throws InterruptedException {
    dockerClient.pullImageCmd(imageName).exec(new PullImageResultCallback()).awaitCompletion();
    log.debug("Image pulled, name: {}", imageName);
  }

  /**
   * Check whether a container of the image, running or stopped, publishes its gateway port on the given host port.
   *
   * @param imageName image name with tag
   * @param gatewayPort host gateway port
   * @return true if such a container exists
   */
  public boolean containerExists(String imageName, int gatewayPort) {
    return getContainerId(imageName, gatewayPort) != null;
  }

  /**
   * Creates a container of the image, its gateway and monitoring ports published on the given host ports, joined to the
   * network 'local'.
   *
   * @param imageName image name with tag
   * @param gatewayPort host gateway port
   * @param monitoringPort host monitoring port
   * @return container ID
   */
  public String createContainer(String imageName, int gatewayPort, int monitoringPort) {
    Ports ports = new Ports();
    ports.bind(GATEWAY_PORT, Ports.Binding.bindPort(gatewayPort));
    ports.bind(MONITORING_PORT, Ports.Binding.bindPort(monitoringPort));
    return dockerClient.createContainerCmd(imageName)
        .withExposedPorts(GATEWAY_PORT, MONITORING_PORT)
        .withHostConfig(HostConfig.newHostConfig().withPortBindings(ports).withNetworkMode(NETWORK_NAME))
        .exec()
        .getId();
  }

  /**
   * Returns the ID of the container of the image, running or stopped, that publishes its gateway port on the given
   * host port.
   *
   * @param imageName image name with tag
   * @param gatewayPort host gateway port
   * @return container ID, or null if there is none
   */
  public String getContainerId(String imageName, int gatewayPort) {
    return listContainers(imageName).stream().map(Container::getId).filter(id -> {
      Ports.Binding[] bindings = dockerClient.inspectContainerCmd(id).exec().getHostConfig().getPortBindings().getBindings().get(GATEWAY_PORT);
      return bindings != null && Arrays.stream(bindings).anyMatch(b -> String.valueOf(gatewayPort).equals(b.getHostPortSpec()));
    }).findFirst().orElse(null);
  }

  /**
   * Returns the published host ports of a container.
   *
   * @param containerId container ID
   * @return container port to host port bindings
   */
  public Map<ExposedPort, Ports.Binding[]> getPorts(String containerId) {
    Map<ExposedPort, Ports.Binding[]> ports = dockerClient.inspectContainerCmd(containerId).exec().getNetworkSettings().getPorts().getBindings();
    ports.forEach((port, bindings) -> log.debug("Container port: {} bindings: {}", port, List.of(bindings)));
    return ports;
  }

  /**
   * Check whether a container is running.
   *
   * @param containerId container ID
   * @return true if running
   */
  public boolean isContainerRunning(String containerId) {
    return Boolean.TRUE.equals(client().inspectContainerCmd(containerId).exec().getState().getRunning());
  }

  /**
   * Starts a container.
   *
   * @param containerId container ID
   */
  public void startContainer(String containerId) {
    dockerClient.startContainerCmd(containerId).exec();
  }

  /**
   * Stops a container.
   *
   * @param containerId container ID
   */
  public void stopContainer(String containerId) {
    client().stopContainerCmd(containerId).exec();
  }

  /**
   * Kills a running container.
   *
   * @param containerId container ID
   */
  public void killContainer(String containerId) {
    client().killContainerCmd(containerId).exec();
  }

  /**
   * Removes a stopped container.
   *
   * @param containerId container ID
   */
  public void removeContainer(String containerId) {
    client().removeContainerCmd(containerId).exec();
  }

  /**
   * Stops and removes every container of the image.
   *
   * @param imageName image name with tag
   */
  public void cleanupContainers(String imageName) {
    for (Container container : listContainers(imageName)) {
      if (isContainerRunning(container.getId())) {
        stopContainer(container.getId());
      }
      removeContainer(container.getId());
      log.debug("Container removed, id: {}", container.getId());
    }
  }

  /**
   * Lists the containers of an image, running or stopped.
   */
  private List<Container> listContainers(String imageName) {
    return client().listContainersCmd().withShowAll(true).withAncestorFilter(List.of(imageName)).exec();
  }
}
