package org.zeroturnaround.eclipse.jrebel.remoting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.common.Pair;
import org.zeroturnaround.eclipse.nature.InvalidURLException;

/** The remoting provider's rules: only HTTP(S) deployment URLs, and key pairs that sign and verify together. */
public class RebelRemotingProviderTest {

  private final RebelRemotingProvider provider = new RebelRemotingProvider();

  @Test(expected = InvalidURLException.class)
  public void otherProtocolsAreRefusedBeforeTheProjectIsTouched() throws Exception {
    provider.setRemoteUrl(null, new URL("ftp://127.0.0.1/app"), null);
  }

  @Test
  public void onlyTheTwoKeysOfOnePairVerify() {
    Pair<String, String> pair = provider.generateKeyPair();
    Pair<String, String> other = provider.generateKeyPair();
    assertTrue(provider.verifyKeyPair(pair.a, pair.b));
    assertFalse(provider.verifyKeyPair(pair.a, other.b));
  }
}
