/*
 * Makes a module class loader implement JrEquinoxModuleClassLoader. Two public methods are added
 * that forward to its own lockClassName and unlockClassName, so outside code can lock by class
 * name through the interface.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxModuleClassLoader extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // No isRegisteredAsParallel method is added here, so the class must already provide one.
    ctClass.addInterface(cp.get(JrEquinoxModuleClassLoader.class.getName()));

    ctClass.addMethod(
      CtNewMethod.make(
          "public boolean jrLockClassName(String name) {" +
          "  return lockClassName(name);" +
          "}"
      , ctClass));

    ctClass.addMethod(
      CtNewMethod.make(
          "public void jrUnlockClassName(String name) {" +
          "  unlockClassName(name);" +
          "}"
      , ctClass));
  }
}
