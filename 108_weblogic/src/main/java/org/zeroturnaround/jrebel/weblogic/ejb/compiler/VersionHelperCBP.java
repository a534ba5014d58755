package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * The version helper tells from the stored jar hashes whether the EJB jar must be compiled again.
 * It answers yes when rebel.weblogic.force_generation is set, inside a redeploy, or when a class
 * changed since the last compile (EJBCompilerCBP).
 */
public class VersionHelperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      if (m.getName().startsWith("needsRecompile") && m.getReturnType() == CtClass.booleanType && !m.isEmpty()) {
        m.insertAfter("if (" + WeblogicUtil.class.getName() + ".isGenerationNeeded()) $_ = true;");
      }
    }
  }
}
