package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes Jackson's SerializerCache drop its serializers, and the read-only lookup map built from
 * them, when a class is reloaded.
 */
public class SerializerCache2CBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Up to 2.6 the read-only map is a plain field; from 2.7 it is an AtomicReference.
    String resetReadOnlyMap = "";
    if (JavassistUtil.hasDeclaredField(ctClass, "_readOnlyMap")) {
      boolean atomic = "java.util.concurrent.atomic.AtomicReference".equals(ctClass.getDeclaredField("_readOnlyMap").getType().getName());
      resetReadOnlyMap = atomic ? "_readOnlyMap.set(null);" : "_readOnlyMap = null;";
    }

    CBPs
        .process(cp, ctClass)
        .skipIfNoMethod("flush")
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.integration.util")
        .addInterface(ClassEventListener.class)
        .insertAfterLeafCtors("{"
            + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));"
            + "}")
        .addMethod("public void onClassEvent(int eventType, Class klass) {"
            + "  if (eventType == ClassEventListener.EVENT_RELOADED) {"
            + "    synchronized (this) {"
            + "      flush();"
            + "      " + resetReadOnlyMap
            + "    }"
            + "  }"
            + "}")
        .addMethod("public int priority() {"
            + "  return PRIORITY_DEFAULT;"
            + "}");
  }
}
