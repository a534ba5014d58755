/*
 * Prepends to setTemplateUpdateDelay a clamp: an argument above 1 becomes 1 before the original
 * body runs, so 5000 turns into 1, while 0 or a negative value passes through unchanged.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Caps the Freemarker configuration template update delay at 1.
 */
public class FreemarkerConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
    throws Exception
  {
    	pool.importPackage("org.zeroturnaround.javarebel");

      try 
      {
        // A class without setTemplateUpdateDelay is left unchanged, because the NotFoundException
        // is swallowed.
        CtMethod delayMethod = clazz.getDeclaredMethod("setTemplateUpdateDelay");
        delayMethod.insertBefore("if ($1 > 1)  $1 = 1;");
      } catch (NotFoundException e) { }

  }
}
