package com.talnolio.xrebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;

import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * What the container patchers register their processors with, on the agent's integration.
 */
public class BoottimeServices {

  /**
   * The processor patches the named class.
   */
  public void a(String className, ClassBytecodeProcessor processor) {
    IntegrationFactory.getInstance().addIntegrationProcessor(className, processor);
  }

  /**
   * The processor patches every class that implements or extends the named type.
   */
  public void a(JavassistClassBytecodeProcessor processor, String typeName) {
    processor.setImplementedType(typeName);
    IntegrationFactory.getInstance().addIntegrationProcessor(processor, false);
  }
}
