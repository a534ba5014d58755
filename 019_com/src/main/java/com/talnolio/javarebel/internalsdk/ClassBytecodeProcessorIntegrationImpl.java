package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassDefinitionError;
import com.talnolio.javarebel.FeatureFlags;
import com.talnolio.javarebel.RebelClassLoadingError;

public class ClassBytecodeProcessorIntegrationImpl implements ClassBytecodeProcessorIntegration {
  @Override
  public void verifyClassBytes(byte[] bytes) {
  }

  @Override
  public boolean checkClassBytes() {
    return FeatureFlags.isCheckBytecode();
  }

  /**
   * Only ClassDefinitionError and the loading guard's RebelClassLoadingError, with their
   * subclasses, count as ignorable; any other throwable is reported as not ignored.
   */
  @Override
  public boolean isIgnoredException(Throwable throwable) {
    return throwable instanceof ClassDefinitionError || throwable instanceof RebelClassLoadingError;
  }
}
