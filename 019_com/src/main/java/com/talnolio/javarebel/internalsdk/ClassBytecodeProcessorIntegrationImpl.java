package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassDefinitionError;

public class ClassBytecodeProcessorIntegrationImpl implements ClassBytecodeProcessorIntegration {
  @Override
  public void verifyClassBytes(byte[] bytes) {
  }

  /**
   * Only ClassDefinitionError and its subclasses count as ignorable; any other throwable is
   * reported as not ignored.
   */
  @Override
  public boolean isIgnoredException(Throwable throwable) {
    return throwable instanceof ClassDefinitionError;
  }
}
