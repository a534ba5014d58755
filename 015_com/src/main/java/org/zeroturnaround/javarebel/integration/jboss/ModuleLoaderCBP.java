/*
 * Patches a JBoss Modules module loader so that after each unloadModuleLocal call, the unloaded
 * module's class loader is unregistered, matching the registration that ModuleClassLoaderCBP adds
 * to constructors.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ModuleLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    cc.getDeclaredMethod("unloadModuleLocal").insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().unregisterClassLoader((ClassLoader) $1.getClassLoader());");
  }
}
