package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * In a VM started without the bootstrap (this test VM: Thread's superclass is Object), a JDK class
 * loaded after the agent's transformer is installed must not get the system strategy's calls into
 * the version facade, whose VersionedBase receivers such a VM does not have (the agent start died
 * in VersionFacade.getCurrentVersion on an exception thrown by sun.net.www.protocol.jrt).
 */
public class UnhookedBootClassTest {

  @Test
  public void jdkClassOfUnhookedVmGetsNoVersionFacadeCalls() throws Exception {
    // The SDK integration (boot class processors) as the agent's start creates it.
    org.zeroturnaround.javarebel.IntegrationFactory.getInstance();
    String name = "sun/net/www/protocol/jrt/JavaRuntimeURLConnection";
    byte[] bytes;
    try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
      bytes = in.readAllBytes();
    }
    byte[] result = JRebelClassFileTransformer.transform(Object.class.getModule(), null, name, bytes);
    assertFalse(new String(result, StandardCharsets.ISO_8859_1).contains("com/talnolio/jrebelbase/facade/VersionFacade"));
  }
}
