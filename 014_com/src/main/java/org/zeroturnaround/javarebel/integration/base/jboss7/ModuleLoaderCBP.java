/*
 * Adds code to a module loader class so that a module's class loader is unregistered from
 * IntegrationFactory once unloadModuleLocal has finished.
 */
package org.zeroturnaround.javarebel.integration.base.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <p>Unregisters any class loader registered during the loading of the {@link org.zeroturnaround.javarebel.integration.base.jboss7.ModuleClassLoaderBaseCBP}.
 * </p>
 *
 * @see org.zeroturnaround.javarebel.integration.base.jboss7.ModuleClassLoaderBaseCBP
 *
 */
public class ModuleLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // insertAfter runs only when unloadModuleLocal returns normally. The loader comes from the
    // module passed as the first argument and is cast to ClassLoader.
    ctClass.getDeclaredMethod("unloadModuleLocal").insertAfter("IntegrationFactory.getInstance().unregisterClassLoader((ClassLoader) $1.getClassLoader());");
  }

}
