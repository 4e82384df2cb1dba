package org.bralavex.awsmock.container.awsmockcontainer.dto.module;

/**
 * Configuration of the running AwsMock server, as its gateway returns it as JSON.
 */
public class Config {

  private String version;
  private String region;
  private String accessId;
  private String endpoint;
  private String accessKeyId;
  private String secretAccessKey;

  /**
   * @return AwsMock server version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @param version AwsMock server version
   */
  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * @return AWS region, e.g. 'eu-central-1'
   */
  public String getRegion() {
    return region;
  }

  /**
   * @param region AWS region
   */
  public void setRegion(String region) {
    this.region = region;
  }

  /**
   * @return AWS account ID
   */
  public String getAccessId() {
    return accessId;
  }

  /**
   * @param accessId AWS account ID
   */
  public void setAccessId(String accessId) {
    this.accessId = accessId;
  }

  /**
   * @return gateway endpoint URL
   */
  public String getEndpoint() {
    return endpoint;
  }

  /**
   * @param endpoint gateway endpoint URL
   */
  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * @return AWS access key ID
   */
  public String getAccessKeyId() {
    return accessKeyId;
  }

  /**
   * @param accessKeyId AWS access key ID
   */
  public void setAccessKeyId(String accessKeyId) {
    this.accessKeyId = accessKeyId;
  }

  /**
   * @return AWS secret access key
   */
  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  /**
   * @param secretAccessKey AWS secret access key
   */
  public void setSecretAccessKey(String secretAccessKey) {
    this.secretAccessKey = secretAccessKey;
  }
}
