/*
 * Rewrites the loaded class so that each of its instances empties itself whenever a class event
 * fires. The class becomes a ClassEventListener, its constructors register each new instance with
 * the reloader, and the added onClassEvent calls the class's existing clear method.
 */
package org.zeroturnaround.javarebel.integration.jbossel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Clears cache after every reload.
 */
public class ReferenceCacheCBP  extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.ref");
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor ctConstructor = constructors[i];
      if (ctConstructor.callsSuper()) {
        // Only constructors that call super are patched, so a constructor that delegates to
        // this(...) still registers its instance once. The instance is passed wrapped in a
        // WeakReference.
        ctConstructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
    ctClass.addMethod((CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_CORE;}", ctClass)));
    ctClass.addMethod((CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  clear();}", ctClass)));
  }
}
