package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes an ObjectMapper forget the deserializers it keeps for root values when a class is
 * reloaded; with flushSerializers it also flushes the serializers of its serializer provider.
 */
public class ObjectMapperCBP extends JavassistClassBytecodeProcessor {

  private final boolean flushSerializers;

  public ObjectMapperCBP(boolean flushSerializers) {
    this.flushSerializers = flushSerializers;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs
        .process(cp, ctClass)
        .skipIfNoField("_rootDeserializers")
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.integration.util")
        .addInterface(ClassEventListener.class)
        .insertAfterLeafCtors("{"
            + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));"
            + "}")
        .addMethod("public void onClassEvent(int eventType, Class klass) {"
            + "  if (eventType == ClassEventListener.EVENT_RELOADED) {"
            + "    _rootDeserializers.clear();"
            + (flushSerializers
                ? "    if (_serializerProvider instanceof com.fasterxml.jackson.databind.ser.DefaultSerializerProvider) {"
                + "      ((com.fasterxml.jackson.databind.ser.DefaultSerializerProvider) _serializerProvider).flushCachedSerializers();"
                + "    }"
                : "")
            + "  }"
            + "}")
        .addMethod("public int priority() {"
            + "  return PRIORITY_DEFAULT;"
            + "}");
  }
}
