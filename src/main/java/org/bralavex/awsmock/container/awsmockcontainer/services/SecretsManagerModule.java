/*
 * Builds an AWS SDK Secrets Manager client whose requests go to the given gateway URL instead of
 * AWS. It signs them for the given region with fixed credentials whose key ID and secret are both
 * the literal 'none'.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * Helper module for SecretsManager. The module holds an AWS SDK SecretsManager client pointed at the AwsMock gateway.
 */
public class SecretsManagerModule {

  private final SecretsManagerClient secretsManagerInternalClient;

  public SecretsManagerModule(String url, Region region) {
    // URI.create throws IllegalArgumentException when url is not a valid URI, so a bad URL fails
    // here in the constructor.
    secretsManagerInternalClient =
        SecretsManagerClient.builder()
            .endpointOverride(URI.create(url))
            .credentialsProvider(
                StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
            .region(region)
            .build();
  }
}
