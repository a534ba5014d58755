/*
 * Applies the same listener patch to the Faces bean-info manager. Constructors register each
 * instance weakly with the reloader. A reload check on mBeanClass runs before getProperty. An
 * added onClassEvent clears mInitialized after a reload of that class or one of its supertypes.
 * The target must declare the mBeanClass and mInitialized fields that the injected code uses.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanInfoManagerFacesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader cl, CtClass ctClass) throws Exception {
    classPool.importPackage("java.lang.ref");
    classPool.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(classPool.get(ClassEventListener.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getConstructors();

    for (int i = 0; i < ctConstructors.length; i++) {
      // Inserted after each constructor body, so $0 is the fully built instance. Only a weak
      // reference is handed to the reloader.
      ctConstructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    try {
      // Here getProperty is matched by a single String parameter. When no such method exists, the
      // reload check is left out and nothing fails.
      CtMethod method = ctClass.getDeclaredMethod("getProperty", classPool.get(new String[] {
          String.class.getName()
      }));
      method.insertBefore("ReloaderFactory.getInstance().checkAndReload(mBeanClass);");
    }
    catch (NotFoundException e) {
      // ok, we can skip
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() { " +
        " return ClassEventListener.PRIORITY_DEFAULT;" +
        "}", ctClass));

    // Only EVENT_RELOADED counts. A reloaded class qualifies when it is mBeanClass itself or a
    // supertype of it, since isAssignableFrom is tested against the reloaded class.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) { " +
        " if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom(this.mBeanClass)) return; " +
        "  mInitialized = false; " +
        " LoggerFactory.getInstance().log(\"Reloading el cache for: \" + clazz);" +
        "}", ctClass));
  }

}
