/*
 * Wraps the doPreProcess calls inside defineClass with the reload monitor through
 * DoPreProcessCallEditor. It then makes loadClass call ReloadMonitor.ensureInitialized on the
 * loader before its own body runs. A missing defineClass is skipped, but a missing loadClass makes
 * process throw.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefineClassPreProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    instrumentDefineClass(ctClass);
    // Looking up by name alone yields a single loadClass, so if several overloads are declared
    // only that one gets the hook.
    CtMethod loadClass = ctClass.getDeclaredMethod("loadClass");
    loadClass.insertBefore(
        ReloadMonitor.class.getName() + ".ensureInitialized(this);"
    );
  }

  private void instrumentDefineClass(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod defineClassMethod = ctClass.getDeclaredMethod("defineClass");
      defineClassMethod.instrument(new DoPreProcessCallEditor(this));
    } catch (NotFoundException e) {
      // No defineClass declared, nothing to patch.
    }
  }
}
