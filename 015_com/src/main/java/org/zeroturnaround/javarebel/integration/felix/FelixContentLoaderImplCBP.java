/*
 * Hooks the Felix content loader so the integration reinitializes m_classLoader after setURLPolicy
 * and unregisters it after close.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FelixContentLoaderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    // insertAfter runs the hook only when setURLPolicy returns normally, so reinitialization
    // happens after the new policy is set.
    ctClass.getDeclaredMethod("setURLPolicy")
        .insertAfter("{"
            + "  IntegrationFactory.getInstance().reinitializeClassLoader(m_classLoader);"
            + "}");

    try {
      // close is optional. When it is absent, the NotFoundException is ignored and only the
      // setURLPolicy hook is added.
      ctClass.getDeclaredMethod("close")
          .insertAfter("{"
              + "  IntegrationFactory.getInstance().unregisterClassLoader(m_classLoader);"
              + "}");
    } catch (NotFoundException e) {
    }
  }

}
