package org.bralavex.awsmock.container.awsmockcontainer.awsmock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;
import org.bralavex.awsmock.container.awsmockcontainer.dto.module.Config;
import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.bralavex.awsmock.container.awsmockcontainer.services.CognitoModule;
import org.bralavex.awsmock.container.awsmockcontainer.services.DockerService;
import org.bralavex.awsmock.container.awsmockcontainer.services.DynamoDbModule;
import org.bralavex.awsmock.container.awsmockcontainer.services.KmsModule;
import org.bralavex.awsmock.container.awsmockcontainer.services.LambdaModule;
import org.bralavex.awsmock.container.awsmockcontainer.services.ModuleService;
import org.bralavex.awsmock.container.awsmockcontainer.services.S3Module;
import org.bralavex.awsmock.container.awsmockcontainer.services.SecretsManagerModule;
import org.bralavex.awsmock.container.awsmockcontainer.services.SnsModule;
import org.bralavex.awsmock.container.awsmockcontainer.services.SqsModule;
import org.bralavex.awsmock.container.awsmockcontainer.services.SsmModule;
import org.bralavex.awsmock.container.awsmockcontainer.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;

/**
 * AwsMock container. The test container to use in testing.
 */
public class AwsMockContainer {

  /**
   * Logger
   */
  private static final Logger log = LoggerFactory.getLogger(AwsMockContainer.class);

  /**
   * AwsMock docker image
   */
  private static final String AWSMOCK_DOCKER_IMAGE = "example-user/awsmock";

  /**
   * Docker network name
   */
  private static final String AWSMOCK_NETWORK_NAME = "local";

  /**
   * Docker service
   */
  private final DockerService dockerService = new DockerService();
  String dockerConnection = null;
  /**
   * Container ID
   */
  private String containerId;
  /**
   * Container version
   */
  private String version;
  /**
   * Activated services
   */
  private String[] services;
  /**
   * Log level
   */
  private String logLevel;
  /**
   * Current config
   */
  private Config config;
  /**
   * AwsMock AWS region
   */
  private Region region = Region.EU_CENTRAL_1;

  /**
   * AwsMock AWS account
   */
  private String accountId = "000000000000";


  /**
   * Uses the default version, services and log level, and leaves config null. The config-based getters need start() to
   * run first.
   */
  public AwsMockContainer() {
    this(defaultVersion());
  }

  /**
   * Uses the given version and the default services and log level.
   *
   * @param version AwsMock image tag
   */
  public AwsMockContainer(String version) {
    this.version = version;
    this.services = defaultServices();
    this.logLevel = defaultLogLevel();
  }

  /**
   * Start the container by creating a new one from a version. If the container exists already this one will be used.
   */
  public void start() throws AwsMockException {
    try {

      // Connection
      dockerService.setDockerConnection(AwsMockContainerBuilder.dockerConnection);
      // Connects with the builder's static connection string, so the most recent builder or
      // dockerConnection() call decides which daemon is used.
      dockerService.connect();

      // Check network
      if (!dockerService.networkExists(AWSMOCK_NETWORK_NAME)) {
        // The shared network is created only once and reused by later starts.
        String networkId = dockerService.createNetwork(AWSMOCK_NETWORK_NAME);
        log.debug("Local network created, id: {}", networkId);
      }

      // Check image
      String imageName = AWSMOCK_DOCKER_IMAGE + ":" + version;
      if (!dockerService.imageExists(imageName)) {
        log.debug("Image not existing locally, needs to be pulled from docker.io");
        // Pulled only when missing locally. A "latest" tag already present is not refreshed.
        dockerService.pullImage(imageName);
      }

      // Check container
      if (!dockerService.containerExists(imageName, getGatewayPort())) {
        log.debug("Container not existing locally, needs to be created");
        containerId = dockerService.createContainer(imageName, AwsMockContainerBuilder.gatewayPort, AwsMockContainerBuilder.monitoringPort);
        log.debug("Container created, id: {}", containerId);
      } else {
        log.debug("Container exists already locally");
        // The existing container is the one matched by image and gateway port above.
        containerId = dockerService.getContainerId(imageName, getGatewayPort());
        dockerService.getPorts(containerId);
      }

      // Container state
      if (!dockerService.isContainerRunning(containerId)) {
        log.debug("Starting container, id: {}", containerId);
        dockerService.startContainer(containerId);
        log.debug("Container started, id: {}", containerId);
      }
      // The config below is fetched over HTTP, so the gateway must answer before getConfig is
      // called.
      moduleService().waitForContainer();

      // Activate services
      for (String service : services) {
        moduleService().startModule(service);
        log.debug("Module started, name: {}", service);
      }

      // Set configuration.
      config = moduleService().getConfig();
      log.debug("Got current config, version: {}", config.getVersion());
      // Region and account ID from the running container overwrite whatever the builder supplied.
      // This keeps the module clients in step with the server.
      region = Region.of(config.getRegion());
      accountId = config.getAccessId();

      // Set log level
      moduleService().setLogLevel(logLevel);
      log.debug("Logging set to level: {}", logLevel);

    } catch (InterruptedException ex) {
      // Restores the interrupt flag before wrapping, so callers up the stack still see the
      // interruption.
      Thread.currentThread().interrupt();
      log.error("Container start up interrupted, error: {}", ex.getMessage());
      throw new AwsMockException(ex.getMessage());
    } catch (IOException ex) {
      log.error("IO Exception during container start up, error: {}", ex.getMessage());
      throw new AwsMockException(ex.getMessage());
    }
  }

  /**
   * Check if the container is currently running
   *
   * @return true if container is running
   */
  public boolean isContainerRunning() {
    // containerId is null before start() unless one was given to the builder. Every lifecycle call
    // below passes it straight to Docker.
    return dockerService.isContainerRunning(containerId);
  }

  /**
   * Stop container
   */
  public void stopContainer() {
    dockerService.stopContainer(containerId);
  }

  /**
   * Remove the container
   */
  public void removeContainer() {
    dockerService.removeContainer(containerId);
  }

  /**
   * Kill running container
   */
  public void killContainer() {
    dockerService.killContainer(containerId);
  }

  /**
   * Cleanup containers of the given image.
   */
  public void cleanupContainers(String imageName) {
    dockerService.cleanupContainers(imageName);
  }

  /**
   * Start an AwsMock module
   *
   * @param module AwsMock module
   */
  public void startModule(String module) throws AwsMockException {
    moduleService().startModule(module);
  }

  /**
   * Stop an AwsMock module
   *
   * @param module AwsMock module
   */
  public void stopModule(String module) throws AwsMockException {
    moduleService().stopModule(module);
  }

  /**
   * Set log level.
   *
   * @param level new log level
   */
  public void setLogLevel(String level) throws AwsMockException {
    moduleService().setLogLevel(level);
  }

  /**
   * Import an AWS infrastructure.
   *
   * @param infrastructure complete import JSON document
   */
  public void importInfrastructure(String infrastructure) throws AwsMockException {
    moduleService().importInfrastructure(infrastructure);
  }

  /**
   * Import an AWS infrastructure.
   *
   * @param file with Infrastructure manifest as JSON
   */
  public void importInfrastructure(File file) throws AwsMockException {
    String infrastructureJson;
    try (FileInputStream is = new FileInputStream(file)) {
      // Reads the whole file into memory as UTF-8. A read failure surfaces only as its message
      // inside AwsMockException.
      infrastructureJson = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new AwsMockException(ex.getMessage());
    }
    moduleService().importInfrastructure(infrastructureJson);
  }

  /**
   * Export an AWS infrastructure.
   *
   * @return complete infrastructure as JSON document
   */
  public String exportInfrastructure() throws AwsMockException {
    return moduleService().exportInfrastructure();
  }

  /**
   * Return the current AwsMock container configuration
   *
   * @return Returns the current configuration
   */
  public Config getConfig() throws AwsMockException {
    // Null until start() succeeds, unless a config was passed to the builder.
    return config;
  }

  /**
   * Get AWS region.
   *
   * @return AWS region
   */
  public String getRegion() {
    // Reads the config, not the region field, so it throws NullPointerException while config is
    // null.
    return config.getRegion();
  }

  /**
   * Set AWS region
   *
   * @param region new AWS region
   */
  public void setRegion(String region) {
    this.region = Region.of(region);
    // Updates both the field used by new module clients and the cached config. The config must
    // already be present.
    config.setRegion(region);
  }

  /**
   * Get current gateway port.
   *
   * @return the actual gateway port value
   */
  public int getGatewayPort() {
    return AwsMockContainerBuilder.gatewayPort;
  }

  /**
   * Set gateway port
   *
   * @param gatewayPort new port
   */
  public void setGatewayPort(int gatewayPort) {
    // Writes the shared static port. Clients created afterwards use it, but the running container
    // is not rebound.
    AwsMockContainerBuilder.gatewayPort = gatewayPort;
  }

  /**
   * Get current monitoring port.
   *
   * @return the actual monitoring port value
   */
  public int getMonitoringPort() {
    return AwsMockContainerBuilder.monitoringPort;
  }

  /**
   * Gets the base endpoint URL including the port
   *
   * @return the base endpoint URL, e.g. 'http://localhost:4566'
   */
  public String getEndpoint() {
    return config.getEndpoint();
  }

  /**
   * Gets the base endpoint URL including the port
   *
   * @return URI for AwsMock endpoint
   */
  public URI getEndpointUri() {
    return URI.create(config.getEndpoint());
  }

  /**
   * Return the Access key ID.
   *
   * @return AWS access key ID
   */
  public String getAccessKeyId() {
    return config.getAccessKeyId();
  }

  /**
   * Return the Secret access key.
   *
   * @return AWS secret access key
   */
  public String getSecretAccessKey() {
    return config.getSecretAccessKey();
  }

  /**
   * Returns the current AwsMock version.
   *
   * @return AwsMock version
   */
  public String getAwsmockVersion() {
    return config.getVersion();
  }

  /**
   * Returns the current container version.
   */
  public String getContainerVersion() {
    // Reads Implementation-Version from the jar manifest and is null when the class is not loaded
    // from a jar that declares it.
    return this.getClass().getPackage().getImplementationVersion();
  }

  /**
   * Clean AwsMock infrastructure.
   */
  public void cleanInfrastructure() throws AwsMockException {
    moduleService().cleanInfrastructure();
  }

  /**
   * Cleans all objects
   */
  public void cleanObjects() throws AwsMockException {
    moduleService().cleanObjects();
  }

  /**
   * Cleans an AwsMock module
   */
  public void cleanObjects(String module) throws AwsMockException {
    moduleService().cleanObjects(module);
  }

  /**
   * Cleans AwsMock modules, e.g. (S3 and SQS)
   *
   * @param modules to clean
   */
  public void cleanObjects(String... modules) throws AwsMockException {
    moduleService().cleanObjects(modules);
  }

  /**
   * Return the module service
   */
  public ModuleService moduleService() {
    // A new service is built on every call from the current static gateway port, so port changes
    // take effect on the next call.
    return new ModuleService(getBaseUrl());
  }

  /**
   * Returns a AwsMock S3 service instance
   *
   * @return AwsMock S3 service
   */
  public S3Module s3() {
    // Each accessor creates a fresh client from the current region and account ID. Clients made
    // before start() keep the builder or default values.
    return new S3Module(getBaseUrl(), region);
  }

  /**
   * Returns a AwsMock SQS service instance
   *
   * @return AwsMock SQS service
   */
  public SqsModule sqs() {
    return new SqsModule(getBaseUrl(), region, accountId);
  }

  /**
   * Returns a AwsMock SNS service instance
   *
   * @return AwsMock SNS service
   */
  public SnsModule sns() {
    return new SnsModule(getBaseUrl(), region, accountId);
  }

  /**
   * Returns a AwsMock COGNITO service instance
   *
   * @return AwsMock COGNITO service
   */
  public CognitoModule cognito() {
    return new CognitoModule(getBaseUrl(), region, accountId);
  }

  /**
   * Returns a AwsMock KMS service instance
   *
   * @return AwsMock KMS service
   */
  public KmsModule kms() {
    return new KmsModule(getBaseUrl(), region, accountId);
  }

  /**
   * Returns a AwsMock SSM service instance
   *
   * @return AwsMock SSM service
   */
  public SsmModule ssm() {
    return new SsmModule(getBaseUrl(), region);
  }

  /**
   * Returns a AwsMock DynamoDB service instance
   *
   * @return AwsMock DynamoDB service
   */
  public DynamoDbModule dynamodb() {
    return new DynamoDbModule(getBaseUrl(), region);
  }

  /**
   * Returns a AwsMock SecretsManager service instance
   *
   * @return AwsMock SecretsManager service
   */
  public SecretsManagerModule secretsManager() {
    return new SecretsManagerModule(getBaseUrl(), region);
  }

  /**
   * Returns a AwsMock Lambda service instance
   *
   * @return AwsMock Lambda service
   */
  public LambdaModule lambda() {
    return new LambdaModule(getBaseUrl(), region);
  }

  /**
   * Return the AwsMock base URL.
   *
   * @return AwsMock base URL.
   */
  private String getBaseUrl() {
    // Always localhost, since the container's gateway is published on the host at this port.
    return "http://localhost:" + AwsMockContainerBuilder.gatewayPort;
  }

  // ===========================================================================
  // Defaults
  // ===========================================================================

  private static String defaultVersion() {
    return "latest";
  }

  private static String[] defaultServices() {
    return new String[]{"sqs", "sns", "s3", "lambda", "transfer", "cognito", "dynamodb", "kms", "ssm"};
  }

  private static String defaultLogLevel() {
    return "verbose";
  }

  /**
   * Returns a builder instance.
   */
  public static AwsMockContainerBuilder builder() {
    return new AwsMockContainerBuilder();
  }

  public AwsMockContainer(String dockerConnection, String containerId, String version, String[] services, String logLevel, Config config, Region region, String accountId) {
    this.dockerConnection = dockerConnection;
    this.containerId = containerId;
    this.version = version;
    this.services = services;
    this.logLevel = logLevel;
    this.config = config;
    this.region = region;
    this.accountId = accountId;
  }

  public String getContainerId() {
    return this.containerId;
  }

  public static class AwsMockContainerBuilder {
    private String containerId;
    private boolean versionSet;
    private String versionValue;
    private boolean servicesSet;
    private String[] servicesValue;
    private boolean logLevelSet;
    private String logLevelValue;
    private Config config;
    private Region region;
    /** AwsMock AWS account */
    private String accountId;
    /**
     * These ports and dockerConnection are static, so every builder and container in the JVM
     * shares them. Changing them for one container also moves the base URL of all the others.
     */
    public static int gatewayPort = 4566;
    public static int monitoringPort = 9091;
    public static String dockerConnection = "unix:///var/run/docker.sock";

    /**
     * Each new builder resets dockerConnection, which overrides any earlier dockerConnection()
     * call. The DOCKER_HOST system property wins, not the environment variable. Windows falls back
     * to TCP on 2375, and everything else to the local Unix socket.
     */
    public AwsMockContainerBuilder() {
      dockerConnection = "unix:///var/run/docker.sock";
      if (System.getProperty("DOCKER_HOST") != null) {
        dockerConnection = System.getProperty("DOCKER_HOST");
      } else if (SystemUtils.IS_OS_WINDOWS) {
        dockerConnection = "tcp://localhost:2375";
      }
      log.info("Using docker connecting: {}", dockerConnection);
    }

    /**
     * Set gateway and monitoring ports to random free ports.
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder randomPorts() {
      try {
        gatewayPort = HttpUtils.getRandomPort();
        monitoringPort = HttpUtils.getRandomPort();
        log.info("Using random port, gateway: {} monitoring: {}", gatewayPort, monitoringPort);
      } catch (IOException e) {
        log.error("Could not get a free port");
      }
      return this;
    }

    /**
     * Set fixed gateway and monitoring ports.
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder fixedPorts(int gPort, int mPort) {
      gatewayPort = gPort;
      monitoringPort = mPort;
      log.info("Using fixed ports, gateway: {} monitoring: {}", gatewayPort, monitoringPort);
      return this;
    }

    /**
     * Gateway local port. (Default: 4566) The monitoring port is set to the following port.
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder gatewayPort(int port) {
      gatewayPort = port;
      // The monitoring port follows the gateway, e.g. gatewayPort(4566) gives monitoring 4567.
      // Call monitoringPort() after this if you need a different one.
      monitoringPort = port + 1;
      return this;
    }

    /**
     * Monitoring local port. (Default: 9091)
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder monitoringPort(int port) {
      monitoringPort = port;
      return this;
    }

    /**
     * Docker Http API connection.
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder dockerConnection(String connection) {
      dockerConnection = connection;
      return this;
    }

    /**
     * Container id
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder containerId(String containerId) {
      this.containerId = containerId;
      return this;
    }

    /**
     * AwsMock version
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder version(String version) {
      this.versionValue = version;
      versionSet = true;
      return this;
    }

    /**
     * Activated services
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder services(String[] services) {
      this.servicesValue = services;
      servicesSet = true;
      return this;
    }

    /**
     * AwsMock log level
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder logLevel(String logLevel) {
      this.logLevelValue = logLevel;
      logLevelSet = true;
      return this;
    }

    /**
     * Current AwsMock configuration
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder config(Config config) {
      this.config = config;
      return this;
    }

    /**
     * Default region, e.g. 'EU_CENTRAL_1'
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder region(Region region) {
      this.region = region;
      return this;
    }

    /**
     * Default AWS accountId number, e.g. '000000000000'
     *
     * @return AwsMockContainerBuilder
     */
    public AwsMockContainerBuilder accountId(String accountId) {
      this.accountId = accountId;
      return this;
    }

    public AwsMockContainer build() {
      String versionValue = this.versionValue;
      // The flags separate "never set" from an explicit null, so version(null) keeps null instead
      // of falling back to "latest".
      if (!versionSet) {
        versionValue = AwsMockContainer.defaultVersion();
      }
      String[] servicesValue = this.servicesValue;
      if (!servicesSet) {
        servicesValue = AwsMockContainer.defaultServices();
      }
      String logLevelValue = this.logLevelValue;
      if (!logLevelSet) {
        logLevelValue = AwsMockContainer.defaultLogLevel();
      }

      // Region and accountId pass through as given, so an unset builder value is null and replaces
      // the field defaults until start() reads them from the config.
      return new AwsMockContainer(dockerConnection, containerId, versionValue, servicesValue, logLevelValue, config, region, accountId);
    }

    @Override
    public String toString() {
      return "AwsMockContainer.AwsMockContainerBuilder(dockerConnection=" + dockerConnection + ", containerId=" + this.containerId + ", version$value=" + this.versionValue + ", services$value=" +
          Arrays.deepToString(this.servicesValue) + ", logLevel$value=" + this.logLevelValue + ", config=" + this.config + ", region=" + this.region + ", accountId=" + this.accountId + ")";
    }
  }
}
