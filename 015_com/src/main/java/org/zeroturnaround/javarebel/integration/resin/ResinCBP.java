/*
 * Patches a Resin startup class so that initMain first calls ResinPatchHelper.checkEnabled, but
 * only when the system class loader is Resin's own SystemClassLoader. The patch is applied only to
 * classes that pass isResin31AtLeast.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResinCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

    if (isResin31AtLeast(ctClass)) {
      ctClass.getDeclaredMethod("initMain").insertBefore(
              "if (ClassLoader.getSystemClassLoader() instanceof com.caucho.loader.SystemClassLoader) {" +
                      "  ResinPatchHelper.checkEnabled();" +
              "}");
    }
  }

  private static boolean isResin31AtLeast(CtClass bc) throws NotFoundException {
    // Only interfaces declared directly on this class are checked, not those inherited from
    // superclasses. Javassist throws NotFoundException if an interface cannot be resolved.
    for (CtClass iface : bc.getInterfaces()) {
      if ("com.caucho.loader.EnvironmentBean".equals(iface.getName())) {
        return true;
      }
    }

    return false;
  }

}
