package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A subscription token kept in the licensing preferences (LicenseStore) counts only when the
 * server's signature over it verifies.
 */
public class SubscriptionTokenTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void metadataDir() throws IOException {
    System.setProperty("rebel.metadata.path", tmp.newFolder("metadata").getPath());
  }

  @Test
  public void storedTokenWithoutServerSignatureIsNotValid() {
    long expiration = System.currentTimeMillis() + 86400000L;
    String payload = "1;2;" + expiration + ";SCALA_FLAG;FULL_LICENSE;salt;" + ByteCodec.randomString();
    LicenseStore.saveSubscriptionToken(new SubscriptionToken(payload, "Customer", null, "Product", null, new byte[256]));

    SubscriptionToken stored = SubscriptionToken.loadFromLocalStorage();

    assertEquals(payload, stored.getSignedPayload());
    assertFalse(stored.isValid());
  }
}
