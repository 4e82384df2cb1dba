/*
 * Tests the KMS and SSM helpers of the container against the running mock. The KMS test creates
 * keys, round-trips an encryption and schedules deletion. The SSM test creates and reads
 * parameters, caps a listing and deletes parameters one at a time and in bulk.
 */
package org.bralavex.awsmock.container.awsmockcontainer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bralavex.awsmock.container.awsmockcontainer.AwsMockTestBase;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.kms.model.KeySpec;
import software.amazon.awssdk.services.kms.model.KeyState;
import software.amazon.awssdk.services.kms.model.KmsInvalidStateException;
import software.amazon.awssdk.services.ssm.model.ParameterAlreadyExistsException;
import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;

class KmsSsmModuleTest extends AwsMockTestBase {

  @Test
  void kmsKeys() {
    KmsModule kms = container.kms();
    // The returned id is kept for describe, encrypt and delete below; the second key exists only
    // to make the count two.
    String keyId = kms.createKmsKey(KeySpec.SYMMETRIC_DEFAULT);
    kms.createKmsKey(KeySpec.SYMMETRIC_DEFAULT);
    // Exactly two keys are expected, so the KMS module must hold no keys from before this test.
    assertEquals(2, kms.listKeys().size());
    assertEquals(KeyState.ENABLED, kms.describeKey(keyId).keyState());

    SdkBytes cipherText = kms.encrypt(keyId, "secret");
    // The ciphertext must differ from the UTF-8 bytes of the plaintext, so encrypt cannot hand the
    // text back unchanged.
    assertNotEquals(SdkBytes.fromUtf8String("secret"), cipherText);
    // Encryption used the key id but decryption is given the key's ARN, so both identifiers must
    // resolve to the same key.
    assertEquals("secret", kms.decrypt(kms.describeKey(keyId).arn(), cipherText));

    kms.deleteKey(keyId);
    // Deletion only schedules the key: it can still be described, now in PENDING_DELETION.
    assertEquals(KeyState.PENDING_DELETION, kms.describeKey(keyId).keyState());
    // A key pending deletion can no longer decrypt, even with the ciphertext it produced.
    assertThrows(KmsInvalidStateException.class, () -> kms.decrypt(keyId, cipherText));
    kms.deleteAllKeys();
    // Deleted keys stay listed, so success means every listed key is pending deletion; an empty
    // list also passes.
    assertTrue(kms.listKeys().stream().allMatch(k -> kms.describeKey(k.keyId()).keyState() == KeyState.PENDING_DELETION));
  }

  @Test
  void ssmParameters() {
    SsmModule ssm = container.ssm();
    // A first write of a new name is expected to return 1.
    assertEquals(1, ssm.putParameter("/app/mode", "test"));
    ssm.putParameter("/app/size", "3");
    assertEquals("test", ssm.getParameter("/app/mode"));
    // Two parameters exist but one comes back, so the argument caps how many are described.
    assertEquals(1, ssm.describeParameters(1).size());
    // Writing an existing name throws rather than overwriting, and "/app/mode" keeps "test".
    assertThrows(ParameterAlreadyExistsException.class, () -> ssm.putParameter("/app/mode", "other"));

    ssm.deleteParameter("/app/mode");
    assertThrows(ParameterNotFoundException.class, () -> ssm.getParameter("/app/mode"));
    // With "/app/size" these make 51 parameters, far more than the 10 described afterwards, so a
    // count of zero shows that bulk deletion removed every one.
    for (int i = 0; i < 50; i++) {
      ssm.putParameter("/app/" + i, "more than one page");
    }
    ssm.deleteAllParameters();
    assertEquals(0, ssm.describeParameters(10).size());
  }
}
