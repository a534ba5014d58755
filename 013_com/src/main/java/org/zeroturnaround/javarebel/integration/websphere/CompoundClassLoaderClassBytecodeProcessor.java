/*
 * Rewrites a compound class loader so that each new instance registers itself with
 * IntegrationFactory, using a FindResourceClassResourceSource wrapped around it. Its two-argument
 * findClass is also rewritten to first return a class already loaded or one that is reloadable.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompoundClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Process the class com.ibm.ws.classloader.CompoundClassLoader in order
   * to allow class reloading on WebSphere.
   */
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Register the classloader instance.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
          + "  .registerClassLoader($0, "
          + "    new org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource($0));");
    }
    
    // The descriptor selects findClass(String, boolean). The inserted block reads only $1, the
    // name, so the boolean plays no part in the early returns. Javassist's getMethod throws if no
    // method with this exact descriptor exists.
    CtMethod loadClassMethod = ctClass.getMethod("findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");
    String codeToInsert = "{" +
    "   synchronized ($0) {" +
    "      Class result = " +
    "       findLoadedClass($1);" +
    "      if (result != null)" +
    "        return result;" +
    "      result = " +
    "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
    "         .findReloadableClass($0, $1);" +
    "      if (result != null)" +
    "        return result;" +
    "    }" +
    "}";
    loadClassMethod.insertBefore(codeToInsert);
  }



}
