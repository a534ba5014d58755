/*
 * Replaces the whole body of registerWrapper with an empty block, so calls to it return at once
 * without side effects.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Disables wrapper registration.
 */
public class FreemarkerJavaRebelIntegrationCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
      throws Exception
  {
    // There is no fallback: a missing registerWrapper makes process throw, and the empty body only
    // compiles if the method returns void.
    CtMethod registerWrapper = clazz.getDeclaredMethod("registerWrapper");
    registerWrapper.setBody("{}");
  }

}
