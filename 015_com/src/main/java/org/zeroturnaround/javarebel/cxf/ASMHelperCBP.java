/*
 * Rewrites a class so that its first constructed instance registers an ASMHelperCEL over the
 * class's static cache map, wrapped as a weak class-reload listener. Interfaces and classes that
 * already carry the jrCEL field are left unchanged, so processing a class again does not add the
 * field twice.
 */
package org.zeroturnaround.javarebel.cxf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ASMHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, final ClassLoader loader, CtClass ct) throws Exception {
    if (ct.isInterface() || JavassistUtil.hasDeclaredField(ct, "jrCEL")) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(WeakUtil.class.getName());
    cp.importPackage(ASMHelperCEL.class.getName());

    // Uses CLASS_MAP when the class declares it; otherwise LOADER_MAP is expected to exist.
    String cacheFieldName = JavassistUtil.hasDeclaredField(ct, "CLASS_MAP") ? "CLASS_MAP" : "LOADER_MAP";
    CBPs.process(cp, ct)
        .addField("private static ClassEventListener jrCEL;")
        .insertAfterLeafCtors("{"
            + "  if (jrCEL == null) {"
            + "    jrCEL = new ASMHelperCEL(" + cacheFieldName + ", this.getClass());"
            + "    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(jrCEL));"
            + "  }"
            + "}");
  }
}
