package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Passes retransformations of already loaded classes on to a delegate
 * transformer, skipping newly defined classes and JRebel's own classes.
 */
public class SafeTransformer implements ClassFileTransformer {

  private static final CoreLogger log = CoreLogger.getInstance("Core");

  private final ClassFileTransformer delegate;

  public SafeTransformer(ClassFileTransformer delegate) {
    this.delegate = delegate;
  }

  /**
   * c is null when a class is first defined rather than redefined. Returning null leaves the bytes
   * unchanged, so those classes pass through untouched.
   */
  public byte[] transform(
    ClassLoader loader, String className, Class<?> c, ProtectionDomain domain, byte[] classBytes
  ) throws IllegalClassFormatException {
    // We don't want to retransform rebel classes
    if (c == null || className.startsWith("com/talnolio") || className.startsWith("org/zeroturnaround")) {
      return null;
    }

    // The guard skips building the message when info logging is off.
    if (log.isInfoEnabled()) {
      log.info("Retransforming: " + className + " with " + MiscUtil.identityToString(delegate));
    }
    return delegate.transform(loader, className, c, domain, classBytes);
  }
}
