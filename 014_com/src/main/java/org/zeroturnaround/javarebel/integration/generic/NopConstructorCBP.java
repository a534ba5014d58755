/*
 * Singleton processor that adds to each ordinary class a constructor taking one Nop argument;
 * interfaces, annotations and enums are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a constructor taking a {@link Nop} argument to a class.
 */

public final class NopConstructorCBP extends JavassistClassBytecodeProcessor {
  private static final JavassistClassBytecodeProcessor INSTANCE = new NopConstructorCBP();

  public static JavassistClassBytecodeProcessor getInstance() {
    return INSTANCE;
  }

  private NopConstructorCBP() {
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    if (ct.isInterface()
        || ct.isAnnotation()
        || ct.isEnum()) {
      return;
    }

    CtClass[] classes = cp.get(new String[]{Nop.class.getName()});
    CtConstructor n;
    // A direct subclass of Object gets an empty body, which calls Object().
    if (Object.class.getName().equals(ct.getSuperclass().getName())) {
      n = CtNewConstructor.make(classes, null, "{}", ct);
    } else {
      // With no body, javassist generates a constructor that passes the Nop argument on to a
      // superclass constructor with the same parameters, so the superclass must also have one.
      n = CtNewConstructor.make(classes, null, ct);
    }
    ct.addConstructor(n);
  }
}
