package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Clears the annotation discovery's cached answers when a class is reloaded, so that changed annotations
 * are seen.
 */
public class WeldAnnotationDiscoveryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The listener is held weakly, so it goes away with the instance.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtClass mapType = cp.get("java.util.Map");
    CtClass collectionType = cp.get("java.util.Collection");
    StringBuilder clear = new StringBuilder();
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getType().subtypeOf(mapType) || f.getType().subtypeOf(collectionType)) {
        clear.append("if (" + f.getName() + " != null) " + f.getName() + ".clear();");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" + clear + "}", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter("org.zeroturnaround.javarebel.ReloaderFactory.getInstance().addClassReloadListener("
            + "org.zeroturnaround.javarebel.integration.util.WeakUtil.weakCEL(this));");
      }
    }
  }
}
