/*
 * Adds one interface, chosen at construction through getInstance, to each class it processes. A
 * non-interface argument is logged and ignored. A class that already lists the interface by name
 * is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the processed class implement the given interface.
 */
public class ImplementInterfaceCBP extends JavassistClassBytecodeProcessor {
  private static Logger log = LoggerFactory.getLogger(ImplementInterfaceCBP.class.getSimpleName());

  private final Class interfaceToImplement;

  private ImplementInterfaceCBP(Class interfaceToImplement) {
    this.interfaceToImplement = interfaceToImplement;
  }

  public static JavassistClassBytecodeProcessor getInstance(Class interfaceToImplement) {
    return new ImplementInterfaceCBP(interfaceToImplement);
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!interfaceToImplement.isInterface()) {
      log.warn("Trying to make class implement a non interface " + interfaceToImplement.getName());
      return;
    }

    // Only the interfaces the class declares directly are checked. Names are compared because the
    // loaded Class and the pool's CtClass are separate representations.
    CtClass[] interfaces = ctClass.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      if (interfaceToImplement.getName().equals(interfaces[i].getName())) {
        return;
      }
    }

    // cp.get resolves the interface by name in the pool and throws NotFoundException if it cannot.
    ctClass.addInterface(cp.get(interfaceToImplement.getName()));
  }
}
