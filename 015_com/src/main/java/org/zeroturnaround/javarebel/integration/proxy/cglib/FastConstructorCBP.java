/*
 * Makes each fast constructor object a class event listener that recomputes its cached index when
 * its fast class changes. Every constructor registers the instance, wrapped by WeakUtil.weakCEL,
 * with the reloader for fc.getJavaClass(). onClassEvent then looks the index up again from the
 * constructor's parameter types. Any failure is logged, and the previous index stays.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FastConstructorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // add class listener
    CtConstructor[] ctors = ctClass.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // insertAfter code runs only when the constructor returns normally, so an instance whose
      // constructor threw is never registered.
      ctors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(fc.getJavaClass(), WeakUtil.weakCEL(this));");
    }

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() { return ClassEventListener.PRIORITY_DEFAULT - 10; }",
        ctClass));

    // onReload
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
            "  try {" +
            "    index = fc.getIndex(((Constructor) member).getParameterTypes());" +
            "  }" +
            "  catch (Throwable t) {" +
            "    LoggerFactory.getInstance().error(t);" +
            "  }" +
            "}",
        ctClass));
  }

}
