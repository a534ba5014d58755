/*
 * Appends code to unloadModuleLocal so that, when it returns normally, the class loader of the
 * module passed as its first argument is handed to unregisterClassLoader.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = clazz.getDeclaredMethod("unloadModuleLocal");
    m.insertAfter("IntegrationFactory.getInstance().unregisterClassLoader((ClassLoader) $1.getClassLoader());");
  }
}
