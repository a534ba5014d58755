/*
 * Makes a FreeMarker BeansWrapper class listen for class reloads so its introspection cache drops
 * stale entries. The class is made a ClassEventListener. Lookups first call checkAndReload on the
 * requested class, each introspected class is registered with a weakly wrapped listener, and
 * onClassEvent removes the class from the cache. Two layouts are handled: one with getClassKeyMap
 * and introspectClassInternal, and, when either is missing, a fallback with
 * getClassIntrospectionData.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Intercepts introspection cache's bookkeeping to make sure classes get reloaded.
 */
public class BeansWrapperCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Adding the interface requires its methods: priority() returning 0 is added here, and
    // onClassEvent is added in whichever branch below applies.
    ctClass.addInterface(pool.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    try {
      // BeansWrapper with getClassKeyMap() and introspectClassInternal()
      ctClass.getDeclaredMethod("getClassKeyMap").
        insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");

      // insertAfter runs on normal return, registering the introspected class ($1) with a listener
      // built from this wrapper.
      ctClass.getDeclaredMethod("introspectClassInternal").
        insertAfter("ReloaderFactory.getInstance().addClassReloadListener($1, WeakUtil.weakCEL(this));");

      try {
        // Only checks that the method exists; a NotFoundException here is caught just below and
        // does not reach the outer fallback.
        ctClass.getDeclaredMethod("removeIntrospectionInfo");
      }
      catch (NotFoundException exc) {
        // No removeIntrospectionInfo() present, add one
        ctClass.addMethod(CtNewMethod.make(
            "void removeIntrospectionInfo(Class clazz) {"
                + "  synchronized(classCache) {"
                + "    classCache.remove(clazz);"
                + "    cachedClassNames.remove(clazz.getName());"
                + "    synchronized(this) {"
                + "      modelCache.clearCache();"
                + "    }"
                + "  }"
                + "}", ctClass));
      }
      ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int eventType, Class klass) {" + "  removeIntrospectionInfo(klass);" + "}", ctClass));

    }
    catch (NotFoundException exc) {
      // fall back to BeansWrapper with getClassIntrospectionData()
      ctClass.getDeclaredMethod("getClassIntrospectionData").
        insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");

      // Each getName() call in getClassIntrospectionData is wrapped so its target ($0) is
      // registered before the original call runs; $_ keeps the call's result.
      ctClass.getDeclaredMethod("getClassIntrospectionData").instrument(new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          if ("getName".equals(m.getMethodName())) {
            m.replace("{" +
                "  ReloaderFactory.getInstance().addClassReloadListener($0, WeakUtil.weakCEL(this));" +
                "  $_= $proceed($$);" +
                "}");
          }
        }
      });

      ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int eventType, Class klass) {" +
              "  removeFromClassIntrospectionCache(klass);" +
              "}", ctClass));
    }
  }

}
