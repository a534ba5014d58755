package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jackson2.ClassReloadCounter;

/**
 * A ReadOnlyClassToSerializerMap is a snapshot of the serializer cache. After a class reload its
 * lookups find nothing, so the serializer provider asks the (flushed) SerializerCache again.
 */
public class ReadOnlyClassToSerializerMap2CBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String counter = ClassReloadCounter.class.getName();

    CtField created = CtField.make("private int __jrReloadCount;", ctClass);
    ctClass.addField(created, CtField.Initializer.byExpr(counter + ".get()"));

    // typedValueSerializer and untypedValueSerializer, for a Class or a JavaType.
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      if (!Modifier.isStatic(m.getModifiers()) && m.getName().endsWith("ValueSerializer")) {
        m.insertBefore("if (__jrReloadCount != " + counter + ".get()) return null;");
      }
    }
  }
}
