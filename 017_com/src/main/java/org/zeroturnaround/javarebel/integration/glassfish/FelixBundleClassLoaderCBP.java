/*
 * Patches a class loader's findClass(String) so that, while holding the loader's own monitor, it
 * returns a class already loaded by that loader or a reloadable one from IntegrationFactory, and
 * runs the original body only when both give null.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixBundleClassLoaderCBP extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader loader, CtClass cc)
    throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod findClass = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // $0 is the loader and $1 the class name, so a class this loader already defined is returned
    // before the integration is consulted.
    findClass.insertBefore("{" +
      "  synchronized($0) {" +
      "    Class result =" + 
      "      findLoadedClass($1);" + 
      "    if (result != null)" + 
      "      return result;" + 
      "    result = " + 
      "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "    if (result != null)" + 
      "      return result;" +
      "  }" + 
      "}");
  }
}
