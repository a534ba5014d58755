/*
 * Makes StackWalker frames report renamed class and method names. getClassName and getMethodName
 * pass their results through StackTraceFilter, and toStackTraceElement reads through those getters
 * instead of the raw fields.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StackWalkerFrameImplProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    // The __processed marker field stops a second pass from wrapping the getters twice.
    if (JavassistUtil.hasDeclaredField(clazz, "__processed"))
        return; // already processed

    clazz.addField(CtField.make("private final boolean __processed = true;", clazz));

    // $_ is the getter's own return value, replaced by the stripped class name.
    clazz.getDeclaredMethod("getClassName").insertAfter(
        "$_ = " + StackTraceFilter.class.getName() + ".replaceClassName($_);"
    );

    clazz.getDeclaredMethod("getMethodName").insertAfter(
        "$_ = " + StackTraceFilter.class.getName() + ".checkAndReplaceMethodName($_);"
    );

    CtMethod m = clazz.getDeclaredMethod("toStackTraceElement");

    // Field reads inside toStackTraceElement are redirected by StackWalkerFrameImplFieldEditor.
    m.instrument(new StackWalkerFrameImplFieldEditor(this));
  }

}
