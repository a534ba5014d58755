/*
 * Replaces the bodies of getGetMethod and getSizeMethod in the processed class so that both always
 * return null.
 */
package org.zeroturnaround.javarebel.integration.guava;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes getGetMethod and getSizeMethod return null.
 */
public class ThrowablesCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    try
    {
      // A NotFoundException from either lookup ends the rewrite and is ignored, so classes without
      // these methods are still processed without error.
      ctClass.getDeclaredMethod("getGetMethod").setBody("return null;");
      ctClass.getDeclaredMethod("getSizeMethod").setBody("return null;");
    }
    catch (NotFoundException e)
    {
      // methods not present in this version
    }
  }
}
