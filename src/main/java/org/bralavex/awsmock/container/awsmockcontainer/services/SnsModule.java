package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sns.SnsClient;

/**
 * Helper module for SNS. The module holds an AWS SDK SNS client pointed at the AwsMock gateway.
 */
public class SnsModule {

  private final SnsClient snsInternalClient;

  public SnsModule(String url, Region region, String accountId) {
    snsInternalClient =
        SnsClient.builder()
            .endpointOverride(URI.create(url))
            .credentialsProvider(
                StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
            .region(region)
            .build();
  }
}
