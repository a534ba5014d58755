/*
 * Wraps another ClassFileTransformer so that it only sees redefinitions of classes outside two
 * package prefixes, logging each forwarded class at info level; the delegate is its only state.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class DelegatingClassFileTransformer implements ClassFileTransformer {

  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * Gets the JVM's arguments unchanged, and its result, null included, goes straight back to the
   * caller.
   */
  private final ClassFileTransformer delegate;

  public DelegatingClassFileTransformer(ClassFileTransformer delegate) {
    this.delegate = delegate;
  }

  /**
   * Forwards only redefinitions (classBeingRedefined non-null) of classes outside the
   * com/talnolio and org/zeroturnaround packages. Everything else gets null, which the
   * ClassFileTransformer contract treats as no change.
   */
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // The prefixes are in the JVM's slash-separated internal form, so com/talnolio/Foo matches
    // them while a dotted name would not.
    if (classBeingRedefined != null && !className.startsWith("com/talnolio") && !className.startsWith("org/zeroturnaround")) {
      if (log.isInfoEnabled()) {
        // The check skips building the message string when info logging is off.
        log.info("Retransforming: " + className + " with " + MiscUtil.identityToString(delegate));
      }
      return delegate.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    } else {
      return null;
    }
  }

}
