package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Destroys the reloader of the web application's bean manager when its servlet context is destroyed.
 */
public class WeldTerminalListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod contextDestroyedMethod = JavassistUtil.getFirstExistingMethod(ctClass, "contextDestroyed");
    if (contextDestroyedMethod != null) {
      contextDestroyedMethod.insertBefore("{ org.zeroturnaround.jrebel.weld2.Weld2Reloader jrReloader = org.zeroturnaround.jrebel.weld2.Weld2Reloader.getInstance(this.beanManager);"
          + "  if (jrReloader != null) jrReloader.destroy(); }");
    }
  }
}
