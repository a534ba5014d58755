/*
 * Rewrites getPackageClassLoaders so it ignores its arguments and returns the repository's whole
 * classLoaders collection.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class UnifiedLoaderRepository3CBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("java.util");
    CtMethod m2 = ctClass.getDeclaredMethod("getPackageClassLoaders");
    // Every package therefore resolves against all registered loaders, not only those indexed for
    // it.
    m2.setBody(
      "{return classLoaders;}");
  }
}
