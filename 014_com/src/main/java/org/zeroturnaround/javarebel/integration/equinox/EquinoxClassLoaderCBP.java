/*
 * Instruments the processed class loader class so that each declared constructor, on normal
 * return, registers the new instance with IntegrationFactory as a class loader whose resource
 * source is its classpath manager, and as a modular class loader. An added close() unregisters the
 * instance before calling the superclass close(). The cast to ClassResourceSource relies on the
 * classpath manager class implementing that interface, which
 * EquinoxClassPathManagerClassBytecodeProcessor adds.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtConstructor[] constructors = ct.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      if (c != null) {
        // The code is inserted after the constructor body, so getClasspathManager() sees whatever
        // that body has set.
        c.insertAfter(
                "IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0.getClasspathManager());" +
                "IntegrationFactory.getInstance().registerModularClassLoader($0);"  
        );

      }
    }
    
    ct.addMethod(CtNewMethod.make(
            "public void close() {" +
            "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
            "  super.close();" +
            "}", ct));
  }
}
