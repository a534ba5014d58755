package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * A server reference is made for an exported remote object: the object's class is checked for a
 * reload first, so the reference is built from its current remote methods.
 */
public class BasicServerRefCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtClass[] params = constructors[i].getParameterTypes();
      if (params.length > 0 && !params[0].isPrimitive() && constructors[i].callsSuper()) {
        constructors[i].insertBefore(WeblogicUtil.class.getName() + ".checkAndReloadClassOf($1);");
      }
    }
  }
}
