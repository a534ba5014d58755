/*
 * Javassist processor that finds defineClass in the target class and hands it to
 * PreProcessMonitorEditor, which wraps every doPreProcess call inside it in ClassTransformer
 * monitor enter and exit calls. A class without defineClass is left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefineClassMonitorProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    // Lets source compiled against this class pool name java.util types without a package prefix.
    cp.importPackage("java.util");
    instrumentDefineClass(clazz);
  }

  /**
   * Wraps the doPreProcess calls inside defineClass with monitor enter/exit.
   * 
   * @param clazz
   * @throws CannotCompileException
   */
  private void instrumentDefineClass(CtClass clazz) throws CannotCompileException {
    try {
      // The lookup is by name only; if defineClass is overloaded, Javassist returns just one of
      // the overloads, and only that one is rewritten.
      CtMethod m = clazz.getDeclaredMethod("defineClass");
      m.instrument(new PreProcessMonitorEditor(this));
    } catch (NotFoundException e) {
      // ignore: no defineClass method
    }
  }

}
