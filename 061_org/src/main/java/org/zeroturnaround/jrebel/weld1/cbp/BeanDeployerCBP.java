package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * During a redeploy (WeldReloadHelper holds the changed class names) only the changed classes are added
 * to the bean deployer by name.
 */
public class BeanDeployerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals("addClass") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].getName().equals("java.lang.String")) {
        String ret = m.getReturnType() == CtClass.voidType ? "return;" : "return $0;";
        m.insertBefore("{"
            + "  java.util.Set jrChanged = org.zeroturnaround.jrebel.weld1.WeldReloadHelper.getChangedClasses();"
            + "  if (jrChanged != null && !jrChanged.contains($1)) { " + ret + " }"
            + "}");
      }
    }
  }
}
