package org.zeroturnaround.javarebel.integration.yasso;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Same listener pattern as MappingContextCBP, but it clears both the explicit and the dynamic
 * chain for a reloaded class.
 */
public class SerializationModelCreatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The target must have explicitChain and dynamicChain with remove(Object). Nothing checks for
   * them first, so a missing field makes CtNewMethod.make throw.
   */
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Needed so the injected code can name ReloaderFactory and WeakUtil unqualified.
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
        "  LoggerFactory.getLogger(\"Yasso\").info(\"Clearing cache entries in SerializationModelCreator for class  '{}'\", clazz.getName());" +
        "  explicitChain.remove(clazz);" +
        "  dynamicChain.remove(clazz);" +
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
