package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * The bootstrap's copy of VmAccess: its accessors use the members that the bootstrap adds to the
 * JDK's Class, ClassLoader, Method and Constructor, instead of the source's fixed answers.
 */
public class BootstrapVmAccessTest {

  @Test
  public void bootstrapVmAccessUsesTheAddedJdkMembers() throws Exception {
    org.zeroturnaround.javarebel.IntegrationFactory.getInstance();
    String name = ClassSetHolder.VM_ACCESS_NAME;
    byte[] bytes;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(name + ".class")) {
      bytes = in.readAllBytes();
    }
    String pool = new String(BytecodeTransformer.transform(null, name, bytes), StandardCharsets.ISO_8859_1);
    assertTrue(pool.contains(ClassSetHolder.IS_RELOADED_FIELD));
    assertTrue(pool.contains("_jr$getMethodAccessor"));
    assertTrue(pool.contains("_jr$getConstructorAccessor"));
    assertTrue(pool.contains(ClassSetHolder.LOADER_STORE_FIELD));
  }
}
