/*
 * Turns the processed class into a ClassEventListener with core priority. Each constructor that
 * calls super() registers the new instance with the JRebel reloader through a WeakReference. On
 * any class event, the added method removes the class from the instance itself and from its
 * rawValues field.
 */
package org.zeroturnaround.javarebel.integration.yoko;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class YokoLocalDescriptorsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.lang.ref");
    classPool.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(classPool.get(ClassEventListener.class.getName()));
    // Patch all constructors that call super().
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // Constructors that delegate to this(...) are skipped, because the super-calling constructor
      // they reach already registers the instance once.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
    // Use the core listener priority.
    ctClass.addMethod(
        CtNewMethod.make(
          "public int priority() {" +
          "  return ClassEventListener.PRIORITY_CORE;" +
          "}",
          ctClass
        )
    );
    // eventType is ignored, so every event type clears both entries for the class.
    ctClass.addMethod(
        CtNewMethod.make(
          "public void onClassEvent(int eventType, Class clazz) {" +
          "  this.remove(clazz);" +
          "  this.rawValues.remove(clazz);" +
          "}",
          ctClass
        )
    );
  }

}
