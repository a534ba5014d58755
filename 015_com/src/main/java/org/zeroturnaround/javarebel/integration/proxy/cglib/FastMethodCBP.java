/*
 * Makes each fast method object a class event listener that refreshes its cached index after its
 * fast class is reloaded. Registration happens at the end of every constructor, using a weak
 * wrapper around the instance. On each event the index is recomputed from the member's name and
 * parameter types, since a reload can move the method's position. A throw during lookup is logged
 * and leaves the old index in place.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class FastMethodCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(WeakUtil.class.getName());

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // add class listener
    CtConstructor[] ctors = ctClass.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // Added after the constructor body, so only instances that finish construction are
      // registered.
      ctors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(fc.getJavaClass(), WeakUtil.weakCEL(this));");
    }

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() { return ClassEventListener.PRIORITY_DEFAULT - 10; }",
        ctClass));

    // onReload
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
            "  try {" +
            "    Method method = (Method) member;" +
            "    index = fc.getIndex(method.getName(), method.getParameterTypes());" +
            "  }" +
            "  catch (Throwable t) {" +
            "    LoggerFactory.getInstance().error(t);" +
            "  }" +
            "}",
        ctClass));
  }

}
