package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A field injection into an instance of an older class version (the field is not on it) is logged and
 * skipped instead of failing the whole injection.
 */
public class FieldInjectionPointCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals("inject") && m.getReturnType() == CtClass.voidType) {
        m.addCatch("{"
            + "  org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Weld2\").info(\"Skipped field injection into an older class version: {}\", $e.getMessage());"
            + "  return;"
            + "}", cp.get("java.lang.IllegalArgumentException"));
      }
    }
  }
}
