/*
 * Checks raw class bytes with the class file reader only while class verification is enabled, and
 * treats a throwable as ignorable exactly when it is an IgnoredBytecodeException.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassFileReader;
import com.talnolio.javarebel.RebelEnvironment;
import com.talnolio.javarebel.IgnoredBytecodeException;

public class ClassBytecodeProcessorIntegrationImpl implements ClassBytecodeProcessorIntegration {
  public void verifyClassBytes(byte[] classBytes) {
    if (RebelEnvironment.isClassVerificationEnabled()) {
      ClassFileReader.verify(classBytes);
    }
  }

  public boolean isIgnoredException(Throwable t) {
    return t instanceof IgnoredBytecodeException;
  }
}
