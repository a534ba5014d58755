/*
 * Rewrites HK2's Utilities class so it clears its reflection caches whenever a class reload event
 * is received. The change is only made when the class declares a fieldCache field. The class
 * becomes a ClassEventListener. A single static instance, created during static initialization, is
 * then registered through a weak reference with the reloader factory.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds the reloading capability to the {@code Utilities} class.
 * 
 */
public class UtilitiesCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // fieldCache is the marker that decides whether the class is changed. If the field is absent,
    // the class is left as it is.
    if(JavassistUtil.hasDeclaredField(ctClass, "fieldCache")) {
      clearCacheOnClassReload(cp, ctClass);
    }
  }

  /**
   * If classes change, then methodKeyCache, fieldCache, postConstructCache and preDestroyCache can be left
   * with stale information. Register a class reload listener that clears these on each class reload: 
   * 
   */
  private void clearCacheOnClassReload(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // eventType and klass are ignored, so all four caches are emptied on every event. The clearing
    // holds the lock field, so it cannot interleave with other code synchronized on that object.
    ctClass.addMethod(CtMethod.make(
        "public void onClassEvent(int eventType, Class klass) {"+
        "  synchronized (lock) {"+
        "    methodKeyCache.clear();"+
        "    fieldCache.clear();"+
        "    postConstructCache.clear();"+
        "    preDestroyCache.clear();"+
        "  }"+
        "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public int priority() {"+
        "  return PRIORITY_DEFAULT;"+
        "}", ctClass));
    
    // The static final field keeps the listener strongly reachable for as long as Utilities is
    // loaded, even though only a weak reference is registered.
    ctClass.addField(CtField.make("private static final Utilities cel = new Utilities();", ctClass));
    
    // This is inserted after the static initializer, so cel has already been built when it is
    // registered.
    CBPs.process(cp, ctClass).insertAfterClinit("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(cel));");
  }
}
