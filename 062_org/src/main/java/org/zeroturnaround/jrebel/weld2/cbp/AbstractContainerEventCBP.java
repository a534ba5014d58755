package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * While the reloader turns events off (a rescan re-creating beans), container lifecycle events are not
 * fired to the extensions again.
 */
public class AbstractContainerEventCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod fireMethod = JavassistUtil.getFirstExistingMethod(ctClass, "fire");
    if (fireMethod != null) {
      fireMethod.insertBefore("{ org.zeroturnaround.jrebel.weld2.Weld2Reloader reloader = org.zeroturnaround.jrebel.weld2.Weld2Reloader.getInstance(getBeanManager());"
          + "  if (reloader != null && !reloader.isFireEvents()) return; }");
    }
  }
}
