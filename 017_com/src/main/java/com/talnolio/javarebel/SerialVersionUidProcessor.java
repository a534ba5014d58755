/*
 * Hooks serialVersionUID computation through Javassist. The computing method, computeDefaultSUID
 * or failing that _computeSerialVersionUID, first asks xO.getSyntheticSerialVersionUID and returns
 * its value when non-null. Calls to _computeSerialVersionUID inside initSuid are rewritten by
 * SuidComputeCallEditor. A missing target is skipped rather than failing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SerialVersionUidProcessor extends JavassistClassBytecodeProcessor {

  static Class xOClass;

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    addSuidComputeHook(ctClass);
    instrumentInitSuid(ctClass);
  }

  private void addSuidComputeHook(CtClass ctClass) throws CannotCompileException {

    // Absence of either method is not an error; if neither exists, no hook is added.
    CtMethod mth = null;
    try {
      mth = ctClass.getDeclaredMethod("computeDefaultSUID");
    } catch (NotFoundException e) {
      // no such method
    }
    if (mth == null) {
      try {
        mth = ctClass.getDeclaredMethod("_computeSerialVersionUID");
      } catch (NotFoundException e) {
        // no such method
      }
    }
    
    if (mth != null) {
      // A null result falls through to the original computation; $1 is the method's first
      // argument.
      mth.insertBefore("{  Long l = " + (xOClass == null ? (xOClass = classForName("com.talnolio.javarebel.xO")) : xOClass).getName() + ".getSyntheticSerialVersionUID($1);"
          + "  if (l != null) {"
          + "    return l.longValue();"
          + "  }"
          + "}");
    }
  }
  
  private void instrumentInitSuid(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod method = ctClass.getDeclaredMethod("initSuid");
      // A missing initSuid is skipped silently.
      method.instrument(new SuidComputeCallEditor(this));
    } catch (NotFoundException e) {
    // No initSuid method
    }
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
