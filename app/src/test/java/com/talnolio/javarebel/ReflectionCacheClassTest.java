package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The boot-class cache holds java.lang.reflect.Method as MethodClassAdapter rewrites it: VmAccess
 * calls its added _jr$gRebm once the VM has booted. Its getModifiers rewrite passes the annotations
 * array to the modifiers lookup, so the emitted call must take it.
 */
public class ReflectionCacheClassTest {

  @Test
  public void methodIsRewrittenForTheCache() throws Exception {
    org.zeroturnaround.javarebel.IntegrationFactory.getInstance();
    byte[] bytes = Files.readAllBytes(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base/java/lang/reflect/Method.class"));
    String rewritten = new String(BytecodeTransformer.transform(null, "java/lang/reflect/Method", bytes), StandardCharsets.ISO_8859_1);
    assertTrue(rewritten.contains(ClassSetHolder.G_REBM_FIELD));
    assertTrue(rewritten.contains(MethodModifiersEmitter.getMethodModifiersDescriptor));
  }
}
