package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * During a redeploy, the special classes (such as Solder's implicit servlet object holder) are not taken
 * for bean classes again: their beans stay deployed once.
 */
public class AbstractBeanDeployerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod check = JavassistUtil.getDeclaredMethod(ctClass, "isTypeManagedBeanOrDecoratorOrInterceptor");
    if (check != null) {
      StringBuilder code = new StringBuilder("if (org.zeroturnaround.jrebel.weld1.WeldReloadHelper.getChangedClasses() != null) {");
      for (org.zeroturnaround.jrebel.weld1.SpecialClasses special : org.zeroturnaround.jrebel.weld1.SpecialClasses.values()) {
        code.append("if (\"" + special.getName() + "\".equals($1.getJavaClass().getName())) return false;");
      }
      check.insertBefore(code.append("}").toString());
    }
  }
}
