/*
 * Makes a helper class forget a reloaded class by removing it from its static map, which is
 * CLASS_MAP if declared and LOADER_MAP otherwise. The class gains a listener interface, an
 * onClassEvent that does the removal and a core priority. It also gains constructor code that
 * registers the first instance created as the reload listener.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ASMHelperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Fall back to LOADER_MAP when CLASS_MAP is absent
    String mapName;
    if (JavassistUtil.hasDeclaredField(ctClass, "CLASS_MAP")) {
      mapName = "CLASS_MAP";
    } else {
      mapName = "LOADER_MAP";
    }

    // The static flag means only the first constructed instance is registered. The removal holds
    // the class's own monitor while it runs.
    CBPs.process(cp, ctClass).addField("private static boolean listenerRegistered = false;").addInterface(ClassEventListener.class).addMethod(
        "public void onClassEvent(int eventType, Class klass) {" + "  synchronized (" + ctClass.getName() + ".class) {" + "    " + mapName + ".remove(klass);" + "  }" + "}").addMethod("public int priority() {" + "  return PRIORITY_CORE;" + "}")
        .insertBeforeLeafCtors("{" + "  if (!listenerRegistered) {" + "    listenerRegistered = true;" + "    org.zeroturnaround.javarebel.ReloaderFactory.getInstance().addClassReloadListener($0);" + "  }" + "}");
  }
}
