package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds a marker field to identify the class has been processed and
 * routes the result of getMethodName through the stack filter.
 */
public class ProcessedMarkerInjector extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classpool, ClassLoader classLoader, CtClass clazz) throws Exception {
    // The marker makes processing idempotent: a class that already has __processed is left as is,
    // so getMethodName is never wrapped twice.
    if (JavassistUtil.hasDeclaredField(clazz, "__processed")) {
      return;
    }
    CtField field = CtField.make("private final boolean __processed = true;", clazz);
    clazz.addField(field);
    CtMethod method = clazz.getDeclaredMethod("getMethodName");
    // In Javassist insertAfter, $_ holds the return value, so assigning to it replaces the
    // method's result. getDeclaredMethod throws if the method is absent.
    method.insertAfter("$_ = " + RebelStackFilter.class.getName() + ".checkAndReplaceMethodName($_);");
  }
}
