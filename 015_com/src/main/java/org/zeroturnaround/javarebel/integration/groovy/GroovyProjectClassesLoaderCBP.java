/*
 * Patches a class loader's loadClass so that names under four fixed package prefixes bypass the
 * loader's own logic. Those names go straight to the superclass loadClass with the same arguments.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Lets the superclass loadClass handle JRebel's own classes.
 */
public class GroovyProjectClassesLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    CtMethod loadClass = ctClass.getDeclaredMethod("loadClass");
    // getDeclaredMethod with a name alone returns a single loadClass overload. Because the
    // inserted code uses $2, that overload must take at least two parameters or compilation fails.
    loadClass.insertBefore("if ($1.startsWith(\"com.talnolio.reload\")" +
                           "     || $1.startsWith(\"com.talnolio.javarebel\")" +
                           "     || $1.startsWith(\"com.talnolio.jrebelbase\")" + 
                           "     || $1.startsWith(\"org.zeroturnaround.javarebel\") " + 
                           ") " + 
                           " return super.loadClass($1, $2);");
  }
}
