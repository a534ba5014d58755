/*
 * Patches Equinox's default class loader class so that each instance registers itself once
 * construction ends, with its classpath manager as resource source and as a modular loader. Each
 * instance also unregisters itself before close runs.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxDefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader c, CtClass ct) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] cons = ct.getConstructors();
    for (int i = 0; i < cons.length; i++) {
      CtConstructor con = cons[i];
      // Only constructors that call super get the hook, so constructors that delegate to this() do
      // not register twice. insertAfter runs the hook after the body finishes, so
      // getClasspathManager is called on a fully built object.
      if (con.callsSuper()) {
        con.insertAfter("IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0.getClasspathManager());"
            + "IntegrationFactory.getInstance().registerModularClassLoader($0);");
      }
    }
    try {
      CtMethod closeMethod = ct.getDeclaredMethod("close");
      closeMethod.insertBefore("{"
          + "  IntegrationFactory.getInstance().unregisterClassLoader($0);"
          + "}");
    } catch (NotFoundException e) {
      // the class has no close method
    }
  }
}
