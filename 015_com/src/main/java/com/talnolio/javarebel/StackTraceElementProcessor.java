/*
 * Rewrites StackTraceElement's computeFormat so that, before its own code runs, declaringClass is
 * recomputed by ClassNameResolver.getName from declaringClassObject. In the same step, methodName
 * passes through StackTraceFilter.checkAndReplaceMethodName.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ClassNameResolver;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StackTraceElementProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    try {
      // A class without computeFormat raises NotFoundException, which is swallowed, leaving the
      // class unmodified.
      CtMethod m = clazz.getDeclaredMethod("computeFormat");
      m.insertBefore(
          "declaringClass = " + ClassNameResolver.class.getName() + ".getName(declaringClassObject);" +
          "methodName = " + StackTraceFilter.class.getName() + ".checkAndReplaceMethodName(methodName);"
      );
    } catch (NotFoundException ignored) {
    }
  }

}
