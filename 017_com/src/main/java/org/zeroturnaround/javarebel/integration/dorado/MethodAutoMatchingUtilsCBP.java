/*
 * Patches a utility class in two places. Its static initializer builds a
 * MethodAutoMatchingUtilsCEL over the class's static methodCache and keeps it in an added static
 * field __jrCel. getMethodsByName first asks the reloader to check and reload the class passed as
 * its first argument.
 */
package org.zeroturnaround.javarebel.integration.dorado;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MethodAutoMatchingUtilsCBP extends JavassistClassBytecodeProcessor {
  /**
   * Filled by classForName on first use and reused on later calls.
   */
  static Class methodAutoMatchingUtilsCELClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // The code is inserted after the static initializer, so methodCache is already assigned when
    // it is handed to the listener.
    CBPs.process(cp, cc).importPackage("org.zeroturnaround.javarebel").addField("private static Object __jrCel;")
        // Register a listener that clears the method cache on class reload
        .insertAfterClinit("{" + "  __jrCel = new " + (methodAutoMatchingUtilsCELClass == null ? (methodAutoMatchingUtilsCELClass = classForName("org.zeroturnaround.javarebel.integration.dorado.MethodAutoMatchingUtilsCEL")) : methodAutoMatchingUtilsCELClass).getName() + "(methodCache);" + "}") // CEL uses methodCache field
        // Check the given class for reloads before looking up its methods
        .insertBefore("getMethodsByName", "{" + "  ReloaderFactory.getInstance().checkAndReload($1);" + "}");
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the cause attached.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException x) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
    }
  }
}
