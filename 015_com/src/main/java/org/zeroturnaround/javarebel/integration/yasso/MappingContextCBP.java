package org.zeroturnaround.javarebel.integration.yasso;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the processed class a ClassEventListener that drops a reloaded class from its caches. Each
 * instance registers itself from its constructors.
 */
public class MappingContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The target must declare a field named classes with remove(Object). serializers is cleared only
   * if such a field is declared; otherwise the generated onClassEvent would not compile.
   */
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the injected snippets name ReloaderFactory, WeakUtil, LoggerFactory and
    // ClassEventListener unqualified.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Add our ClassEventListener
    ctClass.addInterface(classPool.get(ClassEventListener.class.getName()));
    // Search and patch all constructors.
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      // Only constructors with a super() call are decorated, so that each
      // instance is registered once.
      if (ctConstructor.callsSuper()) {
        // Register our "this" at JRebel, with a WeakReference
        // to avoid memory leaks.
        ctConstructor.insertAfter(
            "ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));"
        );
      }
    }
    // Now add the onClassEvent method, so we clear out every
    // entry related to the reloaded class.
    ctClass.addMethod(
      CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  LoggerFactory.getLogger(\"Yasso\").info(\"Clearing cache entries for class  '{}'\", clazz.getName());" +
        "  classes.remove(clazz);" +
        "  " + (JavassistUtil.hasDeclaredField(ctClass, "serializers") ? "serializers.remove(clazz);" : "") + "" +
        "}" ,
        ctClass
      )
    );
    // Also, add the listener priority.
    ctClass.addMethod(
        CtNewMethod.make(
          "public int priority() {" +
          "  return ClassEventListener.PRIORITY_DEFAULT;" +
          "}",
          ctClass
        )
    );
  }


}
