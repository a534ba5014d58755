/*
 * Answers bytecode-processing queries: ClassBytes decides whether class byte checks are on, and
 * only a ReloadIgnoredException counts as an ignorable exception.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassBytes;
import com.talnolio.javarebel.ReloadIgnoredException;

public class ClassBytecodeProcessorIntegrationImpl implements ClassBytecodeProcessorIntegration {

  
  @Override
  public void verifyClassBytes( byte[] bytes ) {
  }
  
  @Override
  public boolean checkClassBytes() {
    return ClassBytes.isCheckEnabled();
  }

  @Override
  public boolean isIgnoredException( Throwable exc ) {
    // Subclasses also match, because instanceof is used.
    return exc instanceof ReloadIgnoredException;
  }  
  
}
