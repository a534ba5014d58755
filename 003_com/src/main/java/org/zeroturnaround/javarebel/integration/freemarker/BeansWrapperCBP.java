/*
 * Makes a template bean wrapper discard its cached introspection data for a class once that class
 * is reloaded. The first approach puts a reload check in getClassKeyMap, registers each
 * introspected class after introspectClassInternal, and routes events to removeIntrospectionInfo.
 * If either method is missing, getClassIntrospectionData gets both hooks instead, and events go to
 * removeFromClassIntrospectionCache. Either way, listeners are registered through a weak wrapper
 * held in a field.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeansWrapperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // This wrapper, not the wrapper object itself, is what gets passed to addClassReloadListener.
    ctClass.addField(CtField.make("private final ClassEventListener weakCel = WeakUtil.weakCEL(this);", ctClass));

    boolean registered = false;
    try {
      // If getClassKeyMap is missing, the exception jumps to the catch before any hook is added,
      // and registered stays false.
      ctClass.getDeclaredMethod("getClassKeyMap").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
      ctClass.getDeclaredMethod("introspectClassInternal").insertAfter("ReloaderFactory.getInstance().addClassReloadListener($1, weakCel);");

      // Being set before the optional lookup below, registered keeps the fallback branch from also
      // running once both hooks are in.
      registered = true;
      try {
        ctClass.getDeclaredMethod("removeIntrospectionInfo");
      } catch (NotFoundException e) {
        // The cache lock is taken first and the object's own lock inside it, so modelCache is
        // cleared while the class's entries are removed.
        ctClass.addMethod(CtNewMethod.make("void removeIntrospectionInfo(Class clazz) {" +
            "  synchronized(classCache) {" +
            "    classCache.remove(clazz);" +
            "    cachedClassNames.remove(clazz.getName());" +
            "    synchronized(this) {" +
            "      modelCache.clearCache();" +
            "    }" +
            "  }" +
            "}", ctClass));
      }

      // The event type is ignored, so any event for a class clears that class's data.
      ctClass.addMethod(
          CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
      "  removeIntrospectionInfo(klass);" +
      "}",
      ctClass));

    } catch (NotFoundException e) {
      // Do nothing - the method is missing
    }

    if (!registered) {
      try {
        // insertBefore puts code at the start of the body, so the second call runs first: the
        // class is registered as a listener and only then checked for reload.
        ctClass.getDeclaredMethod("getClassIntrospectionData").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
        ctClass.getDeclaredMethod("getClassIntrospectionData").insertBefore("ReloaderFactory.getInstance().addClassReloadListener($1, weakCel);");

        // removeFromClassIntrospectionCache is not added here, so the class must already declare
        // it.
        ctClass.addMethod(
            CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
          "  removeFromClassIntrospectionCache(klass);" +
          "}", ctClass));
      } catch (NotFoundException e) {
        // Do nothing - this method does not exist either
      }
    }
  }
}
