package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * An UnwrappingBeanPropertyWriter keeps the unwrapping serializers it found per runtime class in
 * _dynamicSerializers; after a class reload it starts again from an empty map.
 */
public class UnwrappingBeanPropertyWriterCBP extends JavassistClassBytecodeProcessor {

  private static final String PROPERTY_SERIALIZER_MAP = "com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass map = cp.getOrNull(PROPERTY_SERIALIZER_MAP);
    if (map == null) {
      return;
    }
    // From 2.7 the empty map depends on the property kind; before that there is one empty map.
    String emptyMap = JavassistUtil.hasDeclaredMethod(map, "emptyForProperties")
        ? PROPERTY_SERIALIZER_MAP + ".emptyForProperties()"
        : PROPERTY_SERIALIZER_MAP + ".emptyMap()";

    CBPs
        .process(cp, ctClass)
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.integration.util")
        .addInterface(ClassEventListener.class)
        .insertAfterLeafCtors("{"
            + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));"
            + "}")
        .addMethod("public void onClassEvent(int eventType, Class klass) {"
            + "  if (eventType == ClassEventListener.EVENT_RELOADED) {"
            + "    _dynamicSerializers = " + emptyMap + ";"
            + "  }"
            + "}")
        .addMethod("public int priority() {"
            + "  return PRIORITY_DEFAULT;"
            + "}");
  }
}
