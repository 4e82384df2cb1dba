package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cognitoidentityprovider.CognitoIdentityProviderClient;

/**
 * Helper module for Cognito user pools. The module holds an AWS SDK Cognito user pools client pointed at the AwsMock gateway.
 */
public class CognitoModule {

  private final CognitoIdentityProviderClient cognitoInternalClient;

  public CognitoModule(String url, Region region, String accountId) {
    cognitoInternalClient =
        CognitoIdentityProviderClient.builder()
            .endpointOverride(URI.create(url))
            .credentialsProvider(
                StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
            .region(region)
            .build();
  }
}
