/*
 * Prepends to the declared loadClass method a check that sends class names under the four listed
 * package prefixes straight to the superclass loadClass with the same two arguments, so the rest
 * of the method's body is skipped for them.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GroovyProjectClassesLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
      CtMethod mLoadClass = ctClass.getDeclaredMethod("loadClass");
      String copyClass = "if ($1.startsWith(\"com.talnolio.reload\")     || $1.startsWith(\"com.talnolio.javarebel\")     || $1.startsWith(\"com.talnolio.jrebelbase\")     || $1.startsWith(\"org.zeroturnaround.javarebel\") )  return super.loadClass($1, $2);";
      mLoadClass.insertBefore(copyClass);
   }
}
