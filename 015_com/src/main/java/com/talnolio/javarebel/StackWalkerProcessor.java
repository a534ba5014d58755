/*
 * Gives StackWalker a per-thread frame buffer for the duration of walkImpl. It also rewrites
 * getImpl calls in every declared method through StackWalkerCallEditor, so frames pass through
 * StackTraceFilter.filterNextFrame.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StackWalkerProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    if (JavassistUtil.hasDeclaredField(clazz, "__processed"))
        return; // already processed

    clazz.addField(CtField.make("private final boolean __processed = true;", clazz));

    // Lets the inserted code name List and ArrayList without a package.
    cp.importPackage("java.util");

    CtMethod walkImpl = JavassistUtil.getDeclaredMethod(clazz, "walkImpl");
    // Without walkImpl, only the marker field is added.
    if (walkImpl == null)
      return;

    clazz.addField(CtField.make("private static final ThreadLocal jrStackBuffer = new ThreadLocal();", clazz));
    // Sets a fresh list for each walk; the finally-style insertAfter clears it even when the walk
    // throws.
    walkImpl.insertBefore("jrStackBuffer.set(new ArrayList());");
    walkImpl.insertAfter("jrStackBuffer.set(null);", true);
    // Every declared method is edited, so a getImpl call anywhere in the class reads the buffer.
    for (CtMethod method : clazz.getDeclaredMethods()) {
      method.instrument(new StackWalkerCallEditor(this));
    }
  }

}
