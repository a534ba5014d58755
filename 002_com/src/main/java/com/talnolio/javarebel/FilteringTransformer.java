/*
 * Wraps another ClassFileTransformer and passes each class to it except those under com/talnolio
 * or org/zeroturnaround, logging each delegated class at info level.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * ClassFileTransformer that ignores classes whose names start with "com/talnolio" or "org/zeroturnaround"
 */
public class FilteringTransformer implements ClassFileTransformer {

  private static final Logger2 log = Logger2.getLogger("Core");

  private final ClassFileTransformer delegate;

  public FilteringTransformer(ClassFileTransformer delegate) {
    this.delegate = delegate;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // Names arrive in slash form, such as com/talnolio/X. Returning null tells the JVM the class
    // is unchanged, so these classes keep their bytes.
    if (className.startsWith("com/talnolio") || className.startsWith("org/zeroturnaround")) {
      return null;
    } else {
      if (log.isInfoEnabled()) {
        log.info("Retransforming: " + className + " with " + MiscUtil.identityToString(delegate));
      }
      return delegate.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }
  }

}
