/*
 * Makes Kotlin KClassImpl instances listen for class reloads so their cached reflection data is
 * reset. The class gains the ClassEventListener interface, each instance registers itself with
 * ReloaderFactory for its own Java class, and the added onClassEvent resets the object returned by
 * getData. The added priority method returns PRIORITY_CORE.
 */
package org.zeroturnaround.javarebel.integration.kotlin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class KClassImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("java.lang.reflect");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    ctClass.addInterface(pool.get(ClassEventListener.class.getName()));

    CtConstructor[] ctConstructor = ctClass.getDeclaredConstructors();
    for (CtConstructor ctMethod : ctConstructor) {
      // Only super-calling constructors register, so each instance gets one registration, wrapped
      // with WeakUtil.weak and keyed by getJClass().
      if (ctMethod.callsSuper()) {
        ctMethod.insertAfter("{" +
                             " ReloaderFactory.getInstance().addClassReloadListener(getJClass(), WeakUtil.weak(this));" +
                             "}");
      }
    }

    // Events for any other class are ignored. Data implementing Reinitializer reinitializes
    // itself; otherwise its field named value is set to null by reflection.
    ctClass.addMethod(
            CtNewMethod.make( "public void onClassEvent(int eventType, Class klass) { " +
                              " if (getJClass().equals(klass)) { " +
                              "   Object data = getData(); " +
                              "   if (data instanceof Reinitializer) { " +
                              "     ((Reinitializer) data).jrReinitialize(); " +
                              "   } else { " +
                              "     ReflectionUtil.setFieldValue(data, \"value\", null); " +
                              "   } " +
                              " } " +
                              "}", ctClass));

    ctClass.addMethod(
            CtNewMethod.make("public int priority() { " +
                             " return PRIORITY_CORE; " +
                             "}", ctClass));

  }

}
