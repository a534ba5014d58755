/*
 * Prepends a guard to getServerModuleMetaData(ApplicationMetaData, String) so that it returns null
 * when its first argument is null. Every exception is swallowed, so a missing method or class
 * leaves the class unchanged.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes getServerModuleMetaData return null when the application metadata is null
 */
public class WASWebServicesServerMetaDataImplCBP extends JavassistClassBytecodeProcessor {
  
  static Class	stringClass;

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      // The parameter types are given by name; the lazy stringClass cache supplies the
      // java.lang.String name.
      ctClass.getDeclaredMethod("getServerModuleMetaData", classPool.get(new String[] { "com.ibm.ws.runtime.metadata.ApplicationMetaData", (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName() })).insertBefore("if ($1 == null) return null;");
    } catch (Exception e) {}
  }

  /**
   * A ClassNotFoundException is converted to an unchecked NoClassDefFoundError with the cause
   * kept; here the empty catch in process absorbs it.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
