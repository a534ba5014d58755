package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes Jackson's deserializer cache (StdDeserializerProvider in Jackson 1, DeserializerCache in
 * Jackson 2) drop its cached deserializers when a class is reloaded.
 */
public class StdDeserializerProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs
        .process(cp, ctClass)
        .skipIfNoMethod("flushCachedDeserializers")
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.integration.util")
        .addInterface(ClassEventListener.class)
        .insertAfterLeafCtors("{"
            + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));"
            + "}")
        .addMethod("public void onClassEvent(int eventType, Class klass) {"
            + "  if (eventType == ClassEventListener.EVENT_RELOADED) {"
            + "    flushCachedDeserializers();"
            + "  }"
            + "}")
        .addMethod("public int priority() {"
            + "  return PRIORITY_DEFAULT;"
            + "}");
  }
}
