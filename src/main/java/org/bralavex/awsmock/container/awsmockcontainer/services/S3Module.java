package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Helper module for S3. The module holds an AWS SDK S3 client pointed at the AwsMock gateway.
 */
public class S3Module {

  private final S3Client s3InternalClient;

  public S3Module(String url, Region region) {
    s3InternalClient =
        S3Client.builder()
            .endpointOverride(URI.create(url))
            .forcePathStyle(true)
            .credentialsProvider(
                StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
            .region(region)
            .build();
  }
}
