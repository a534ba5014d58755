/*
 * Makes the target class a ClassEventListener that, on each class event, removes the class from
 * the instance itself and from its rawValues. Each constructor that calls super registers the new
 * instance with the reloader, wrapped in a WeakReference. Constructors that delegate to this(...)
 * are skipped, so each instance is registered once. The listener reports core priority.
 */
package org.zeroturnaround.javarebel.integration.yoko;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class YokoLocalDescriptorsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    classPool.importPackage("java.lang.ref");
    classPool.importPackage("org.zeroturnaround.javarebel");

    // add ClassEventListener interface
    ctClass.addInterface(classPool.get(ClassEventListener.class.getName()));

    // Register <init> as class listener
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor cons = constructors[i];
      if (cons.callsSuper()) {
        cons.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }

    // Implement Class Event Listener
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "  return ClassEventListener.PRIORITY_CORE;" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
      "  this.remove(clazz);" +
      "  this.rawValues.remove(clazz);" +
      "}", ctClass));
  }

}
