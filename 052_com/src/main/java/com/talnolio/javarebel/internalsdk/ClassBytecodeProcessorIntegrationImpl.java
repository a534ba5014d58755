/*
 * Implements the bytecode-processor hooks by delegating the class-byte check to hy.a() and
 * classifying exceptions by their type.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.hy;
import com.talnolio.javarebel.wr;
import com.talnolio.javarebel.yj;

public class ClassBytecodeProcessorIntegrationImpl implements ClassBytecodeProcessorIntegration {

  @Override
  public boolean checkClassBytes() {
    return hy.a();
  }

  @Override
  public boolean isIgnoredException(Throwable e) {
    // Because instanceof is used, subclasses of yj or wr also count as ignored, and a null
    // argument yields false.
    return (e instanceof yj || e instanceof wr);
  }

}
