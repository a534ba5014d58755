/*
 * Makes loadClass pass names under three fixed package prefixes straight to super.loadClass,
 * skipping this class's own lookup for them. Every other name takes the original path.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CglibAbstractClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("loadClass")
           .insertBefore("if ($1.startsWith(\"com.talnolio.reload\")" +
                         "     || $1.startsWith(\"com.talnolio.javarebel\")" +
                         "     || $1.startsWith(\"com.talnolio.jrebelbase\") )" +
                         "  return super.loadClass($1);");
  }

}
