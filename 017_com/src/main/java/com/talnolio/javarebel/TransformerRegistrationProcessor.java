/*
 * Instruments the registerTransformer method of each processed class, letting
 * TransformerCallEditor rewrite its addTransformer calls.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class TransformerRegistrationProcessor extends JavassistClassBytecodeProcessor
{
  // Lazily resolved class whose name is inlined into the replacement code
  static Class class$com$zeroturnaround$javarebel$java5$ClassBytecodeProcessorTransformerAdapter2;

  public void process(ClassPool classPool, ClassLoader loader, CtClass c)
    throws Exception
  {
    // Must run before instrument, since the replacement source names IntegrationFactory without
    // its package.
    classPool.importPackage("org.zeroturnaround.javarebel");

    // NotFoundException is thrown if the class does not declare this method, so nothing gets
    // instrumented.
    CtMethod registerTransformer = c.getDeclaredMethod("registerTransformer");
    registerTransformer.instrument(new TransformerCallEditor(this));
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // The cause is kept, so the unchecked error still reports the failed lookup.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
