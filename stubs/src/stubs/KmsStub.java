/*
 * STAND-IN: the KMS part of the awsmock gateway stand-in (AWS JSON 1.1, X-Amz-Target: TrentService.<Action>).
 * Each key gets AES key material of its own; Encrypt and Decrypt use it with AES-GCM.
 */
package stubs;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.AwsMockGatewayStub.AwsError;

/**
 * KMS keys in memory, each held as its infrastructure entry: KeyId, KeySpec, KeyState and KeyMaterial (base64).
 */
class KmsStub extends AwsMockGatewayStub.StubModule {

  private static final SecureRandom RANDOM = new SecureRandom();

  private final AwsMockGatewayStub gateway;
  private final Map<String, ObjectNode> keys = new LinkedHashMap<>();

  KmsStub(AwsMockGatewayStub gateway) {
    this.gateway = gateway;
  }

  @Override
  synchronized JsonNode call(String action, JsonNode request) {
    ObjectNode result = AwsMockGatewayStub.JSON.createObjectNode();
    switch (action) {
      case "CreateKey" -> {
        String id = UUID.randomUUID().toString();
        importResource(AwsMockGatewayStub.JSON.createObjectNode().put("KeyId", id).put("KeySpec", request.path("KeySpec").asText("SYMMETRIC_DEFAULT")));
        result.set("KeyMetadata", metadata(keys.get(id)));
      }
      case "ListKeys" -> {
        // Truncated is always false and no NextMarker is given, so a Marker in the request is not
        // read, unlike KMS, which pages the list.
        ArrayNode list = result.put("Truncated", false).putArray("Keys");
        keys.values().stream().limit(request.path("Limit").asInt(100))
            .forEach(k -> list.addObject().put("KeyId", k.get("KeyId").asText()).put("KeyArn", arn(k)));
      }
      case "DescribeKey" -> result.set("KeyMetadata", metadata(key(request)));
      case "Encrypt" -> {
        ObjectNode key = usableKey(request);
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        // EncryptionContext is not read, unlike KMS, which binds it to the ciphertext so that
        // Decrypt must give the same context.
        byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, key, iv, Base64.getDecoder().decode(text(request, "Plaintext")));
        byte[] blob = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
        result.put("KeyId", arn(key)).put("CiphertextBlob", Base64.getEncoder().encodeToString(blob))
            .put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
      }
      case "Decrypt" -> {
        // KeyId must be in the request, since the blob holds only the 12-byte IV and the GCM
        // output, unlike KMS, whose symmetric ciphertext names its key so that Decrypt needs no
        // KeyId.
        ObjectNode key = usableKey(request);
        byte[] blob = Base64.getDecoder().decode(text(request, "CiphertextBlob"));
        if (blob.length < 12) {
          throw new AwsError("InvalidCiphertextException", "Cipher text too short");
        }
        byte[] plainText = crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOf(blob, 12), Arrays.copyOfRange(blob, 12, blob.length));
        result.put("KeyId", arn(key)).put("Plaintext", Base64.getEncoder().encodeToString(plainText))
            .put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
      }
      case "ScheduleKeyDeletion" -> {
        ObjectNode key = key(request).put("KeyState", "PendingDeletion");
        // PendingWindowInDays is not checked against the 7 to 30 days that KMS allows, and the key
        // is never removed once the window ends.
        int days = request.path("PendingWindowInDays").asInt(30);
        result.put("KeyId", arn(key)).put("KeyState", "PendingDeletion").put("PendingWindowInDays", days)
            .put("DeletionDate", System.currentTimeMillis() / 1000 + days * 86400L);
      }
      default -> super.call(action, request);
    }
    return result;
  }

  private String arn(JsonNode key) {
    return "arn:aws:kms:" + gateway.region + ":" + gateway.accountId + ":key/" + key.get("KeyId").asText();
  }

  private ObjectNode metadata(JsonNode key) {
    return AwsMockGatewayStub.JSON.createObjectNode().put("KeyId", key.get("KeyId").asText()).put("Arn", arn(key))
        .put("AWSAccountId", gateway.accountId).put("KeySpec", key.get("KeySpec").asText())
        .put("KeyState", key.get("KeyState").asText()).put("Enabled", key.get("KeyState").asText().equals("Enabled"))
        .put("KeyUsage", "ENCRYPT_DECRYPT").put("KeyManager", "CUSTOMER");
  }

  /** The key named by KeyId, given as ID or ARN */
  private ObjectNode key(JsonNode request) {
    String id = text(request, "KeyId");
    ObjectNode key = keys.get(id.substring(id.lastIndexOf('/') + 1));
    if (key == null) {
      throw new AwsError("NotFoundException", "Key not found: " + id);
    }
    return key;
  }

  private ObjectNode usableKey(JsonNode request) {
    ObjectNode key = key(request);
    if (!key.get("KeyState").asText().equals("Enabled")) {
      throw new AwsError("KMSInvalidStateException", arn(key) + " is " + key.get("KeyState").asText());
    }
    return key;
  }

  private static byte[] crypt(int mode, JsonNode key, byte[] iv, byte[] input) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key.get("KeyMaterial").asText()), "AES"), new GCMParameterSpec(128, iv));
      return cipher.doFinal(input);
    } catch (GeneralSecurityException ex) {
      throw new AwsError("InvalidCiphertextException", "Cannot decrypt: " + ex.getMessage());
    }
  }

  @Override
  synchronized void importResource(JsonNode resource) {
    ObjectNode key = (ObjectNode) resource.deepCopy();
    if (!key.hasNonNull("KeyMaterial")) {
      byte[] material = new byte[32];
      RANDOM.nextBytes(material);
      key.put("KeyMaterial", Base64.getEncoder().encodeToString(material));
    }
    key.put("KeySpec", key.path("KeySpec").asText("SYMMETRIC_DEFAULT")).put("KeyState", key.path("KeyState").asText("Enabled"));
    keys.put(key.get("KeyId").asText(), key);
  }

  @Override
  synchronized void exportResources(ArrayNode resources) {
    keys.values().forEach(k -> resources.add(k.deepCopy()));
  }

  @Override
  synchronized void clean() {
    keys.clear();
  }
}
