package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A class that can no longer be loaded (deleted or broken since the last scan) is logged and left out
 * instead of failing the whole rescan.
 */
public class BeanDeployerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals("addClass")) {
        String ret = m.getReturnType() == CtClass.voidType ? "return;" : "return $0;";
        m.addCatch("{"
            + "  org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Weld2\").warn(\"Could not add class: {}\", $e.getMessage());"
            + ret
            + "}", cp.get("org.jboss.weld.resources.spi.ResourceLoadingException"));
      }
    }
  }
}
