/*
 * Turns a registry class into a class-reload listener. It implements ClassEventListener, and each
 * super-calling constructor hands the new instance, wrapped by WeakUtil.weakCEL, to the reloader.
 * An added onClassEvent clears the registry's state whenever a class event arrives. The cleanup
 * statement is chosen once, at transformation time, from the fields the target class declares.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class SerializableClassRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage(WeakUtil.class.getName());

    ctClass.addInterface(pool.get(ClassEventListener.class.getName()));
    CtConstructor[] ctCons = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctCons.length; i++) {
      CtConstructor ctCon = ctCons[i];
      if (ctCon.callsSuper()) {
        // $0 is the freshly constructed instance; it is inserted after the body so registration
        // happens only once construction has completed.
        ctCon.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
      }
    }
    CtMethod method = CtNewMethod.make(
        "public int priority() {" +
        "  return 0;" +
        "}", ctClass);
    ctClass.addMethod(method);

    // Pick the cleanup that matches the fields the target class has
    String body;
    // "cache" is checked first, so a class declaring both fields empties its whole cache on every
    // event instead of removing one entry. With neither field, the reloaded class's loader is
    // passed to release.
    if (JavassistUtil.hasDeclaredField(ctClass, "cache")) {
      body = "cache.clear();";
    } else if (JavassistUtil.hasDeclaredField(ctClass, "classValue")) {
      body = "classValue.remove(clazz);";
    } else {
      body = "release(clazz.getClassLoader());";
    }

    method = CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  " + body +
        "}", ctClass);
    ctClass.addMethod(method);
  }

}
