/*
 * Wraps a KMS client pointed at a configurable endpoint and exposes key creation, listing,
 * description, encryption, decryption and scheduled deletion. Each method sends one request
 * (deleteAllKeys sends one list request plus one per key) and checks the HTTP status of the
 * response. On success it logs and returns the useful field; on a non-success status it logs the
 * code and text and throws AwsMockException carrying that status code. Exceptions raised by the
 * SDK itself are not caught and pass straight to the caller. The key id returned by createKmsKey
 * is the value that later calls take as keyId.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import org.bralavex.awsmock.container.awsmockcontainer.exception.AwsMockException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.CreateKeyRequest;
import software.amazon.awssdk.services.kms.model.CreateKeyResponse;
import software.amazon.awssdk.services.kms.model.DecryptRequest;
import software.amazon.awssdk.services.kms.model.DecryptResponse;
import software.amazon.awssdk.services.kms.model.DescribeKeyRequest;
import software.amazon.awssdk.services.kms.model.DescribeKeyResponse;
import software.amazon.awssdk.services.kms.model.EncryptRequest;
import software.amazon.awssdk.services.kms.model.EncryptResponse;
import software.amazon.awssdk.services.kms.model.KeyListEntry;
import software.amazon.awssdk.services.kms.model.KeyMetadata;
import software.amazon.awssdk.services.kms.model.KeySpec;
import software.amazon.awssdk.services.kms.model.ListKeysRequest;
import software.amazon.awssdk.services.kms.model.ListKeysResponse;
import software.amazon.awssdk.services.kms.model.ScheduleKeyDeletionRequest;
import software.amazon.awssdk.services.kms.model.ScheduleKeyDeletionResponse;

/**
 * Mocking of the KMS (Key Management Service).
 */
public class KmsModule {

  private static final Logger logger = LoggerFactory.getLogger(KmsModule.class);

  /**
   * Built once in the constructor and reused by every method, so the endpoint, region and
   * credentials are the same for all requests.
   */
  private final KmsClient kmsInternalClient;
  private final String region;
  private final String accountId;
  /**
   * Page size sent with the list request; listKeys issues only that one request and follows no
   * continuation marker, so it returns at most this many entries.
   */
  private static final int MAX_KEYS = 1000;

  /**
   * The url must parse as a URI, or URI.create throws IllegalArgumentException. The region is kept
   * in string form and is also set on the client. Requests are signed with fixed static
   * credentials instead of any taken from the environment.
   */
  public KmsModule(String url, Region region, String accountId) {
    this.region = region.toString();
    this.accountId = accountId;
    kmsInternalClient =
        KmsClient.builder()
            .endpointOverride(URI.create(url))
            .credentialsProvider(
                StaticCredentialsProvider.create(AwsBasicCredentials.create("none", "none")))
            .region(region)
            .build();
  }

  /**
   * Creates an KMS key
   *
   * @param keySpec the key specification
   * @return key id
   */
  public String createKmsKey(KeySpec keySpec) throws AwsMockException {
    // Only the key spec is set, so every other key property is left to the service defaults.
    CreateKeyResponse response =
        kmsInternalClient.createKey(CreateKeyRequest.builder().keySpec(keySpec).build());
    if(response.sdkHttpResponse().isSuccessful()) {
      logger.debug("KMS key created, arn: {}", response.keyMetadata().arn());
      // Returns the bare key id rather than the ARN logged above. That id is what describeKey,
      // encrypt, decrypt and deleteKey accept.
      return response.keyMetadata().keyId();
    }
    logger.error(
        "KMS key created failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    throw new AwsMockException("KMS key created failed", response.sdkHttpResponse().statusCode());
  }

  /**
   * Returns a list of all KMS keys
   *
   * @return list of KMS keys
   */
  public List<KeyListEntry> listKeys() throws AwsMockException {
    ListKeysResponse response =
        kmsInternalClient.listKeys(ListKeysRequest.builder().limit(MAX_KEYS).build());
    if(response.sdkHttpResponse().isSuccessful()) {
      logger.debug("KMS key list received, size: {}", response.keys().size());
      // The list is returned as the response holds it, with at most MAX_KEYS entries.
      return response.keys();
    }
    logger.error(
        "KMS list keys failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    throw new AwsMockException("KMS list keys failed", response.sdkHttpResponse().statusCode());
  }

  /**
   * Describe the KMS key
   *
   * @param keyId key id or alias
   * @return key metadata
   */
  public KeyMetadata describeKey(String keyId) throws AwsMockException {
    DescribeKeyResponse response = kmsInternalClient.describeKey(DescribeKeyRequest.builder().keyId(keyId).build());
    if(response.sdkHttpResponse().isSuccessful()) {
      logger.debug("KMS describe key received, keyId: {}", response.keyMetadata().arn());
      return response.keyMetadata();
    }
    logger.error(
        "KMS describe key failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    throw new AwsMockException("KMS describe key failed", response.sdkHttpResponse().statusCode());
  }

  /**
   * KMS encryption of a string
   *
   * @param keyId key id or alias
   * @param plainText plain text to encrypt
   * @return encrypted cipher text
   */
  public SdkBytes encrypt(String keyId, String plainText) throws AwsMockException {
      // The plain text is turned into bytes with the JVM default charset, and decrypt turns bytes
      // back with that same charset, so a round trip within one JVM returns the original string.
      // The cipher blob comes back as raw SdkBytes, to be handed unchanged to decrypt.
      EncryptResponse response = kmsInternalClient.encrypt(EncryptRequest.builder()
              .keyId(keyId)
              .plaintext(SdkBytes.fromString(plainText, Charset.defaultCharset()))
              .build());
      if(response.sdkHttpResponse().isSuccessful()) {
        logger.debug("KMS encrypt received, keyId: {}", response.keyId());
        return response.ciphertextBlob();
      }
      logger.error(
              "KMS encrypt failed, statusCode: {} reason: {}",
              response.sdkHttpResponse().statusCode(),
              response.sdkHttpResponse().statusText());
      throw new AwsMockException("KMS encrypt failed", response.sdkHttpResponse().statusCode());
  }

  /**
   * KMS decryption of a cipher text
   *
   * @param keyId key id or alias
   * @param cipherText cipher text to decrypt
   * @return decrypted plain text
   */
  public String decrypt(String keyId, SdkBytes cipherText) throws AwsMockException {
    // The keyId is sent along with the blob; the blob is expected to be one that encrypt returned.
    DecryptResponse response = kmsInternalClient.decrypt(DecryptRequest.builder()
            .keyId(keyId)
            .ciphertextBlob(cipherText)
            .build());
    if(response.sdkHttpResponse().isSuccessful()) {
      logger.debug("KMS decrypt received, keyId: {}", response.keyId());
      // Decoding with the default charset mirrors the encoding in encrypt. For example, text
      // encrypted on a JVM whose default is UTF-8 decodes to the same string when this call also
      // runs with UTF-8 as the default.
      return response.plaintext().asString(Charset.defaultCharset());
    }
    logger.error(
            "KMS decrypt failed, statusCode: {} reason: {}",
            response.sdkHttpResponse().statusCode(),
            response.sdkHttpResponse().statusText());
    throw new AwsMockException("KMS decrypt failed", response.sdkHttpResponse().statusCode());
  }

  /**
   * Deletes a KMS key
   *
   * @param keyId key id or alias
   */
  public void deleteKey(String keyId) throws AwsMockException {
    // Only a deletion schedule is requested, and no waiting period is set, so the service default
    // period applies.
    ScheduleKeyDeletionResponse response =
        kmsInternalClient.scheduleKeyDeletion(ScheduleKeyDeletionRequest.builder().keyId(keyId).build());
    if (response.sdkHttpResponse().isSuccessful()) {
      logger.debug("KMS scheduled key deletion, keyId: {}", keyId);
      return;
    }
    logger.error(
        "KMS scheduled key deletion failed, statusCode: {} reason: {}",
        response.sdkHttpResponse().statusCode(),
        response.sdkHttpResponse().statusText());
    throw new AwsMockException("KMS scheduled key deletion failed,", response.sdkHttpResponse().statusCode());
  }

  /** Delete all KMS keys */
  public void deleteAllKeys() throws AwsMockException {
    // Works on the single page from listKeys. A failing deleteKey throws out of the loop, and the
    // later keys in the list stay unscheduled.
    List<KeyListEntry> keys = listKeys();
    for (KeyListEntry key : keys) {
      deleteKey(key.keyId());
    }
  }
}
