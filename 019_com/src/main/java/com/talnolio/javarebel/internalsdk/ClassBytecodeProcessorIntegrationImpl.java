package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassDefinitionError;
import com.talnolio.javarebel.FeatureFlags;

public class ClassBytecodeProcessorIntegrationImpl implements ClassBytecodeProcessorIntegration {
  @Override
  public void verifyClassBytes(byte[] bytes) {
  }

  @Override
  public boolean checkClassBytes() {
    return FeatureFlags.isCheckBytecode();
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
