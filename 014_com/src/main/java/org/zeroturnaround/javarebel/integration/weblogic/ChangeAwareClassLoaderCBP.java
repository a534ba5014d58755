/*
 * Makes upToDate return true at once when the runtime class is exactly the processed class, so
 * such loaders always report themselves current. Subclasses fall through to the original body.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ChangeAwareClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass c) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    //make sure that we always return up-to-date classloaders
    CtMethod m = c.getDeclaredMethod("upToDate");
    
    StringBuffer src = new StringBuffer();
    src.append("{");
    // The class name is fixed into the source as a literal, and getClass() is compared at run
    // time.
    src.append("  if (\"").append(c.getName()).append("\".equals(getClass().getName()))");
    src.append("    return true;");
    src.append("}");
    
    m.insertBefore(src.toString());
  }

}
