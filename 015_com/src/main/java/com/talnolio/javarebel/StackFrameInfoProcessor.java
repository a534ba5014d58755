package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * The frames of StackWalker (java.lang.StackFrameInfo) get the class and method name replacement
 * of StackTraceFilter, as StackWalkerFrameImplProcessor does for StackWalker$StackFrameImpl.
 */
public class StackFrameInfoProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    if (JavassistUtil.hasDeclaredField(clazz, "__processed"))
        return; // already processed

    clazz.addField(CtField.make("private final boolean __processed = true;", clazz));

    CtMethod getClassName = JavassistUtil.getDeclaredMethod(clazz, "getClassName");
    if (getClassName != null)
      getClassName.insertAfter("$_ = " + StackTraceFilter.class.getName() + ".replaceClassName($_);");

    CtMethod getMethodName = JavassistUtil.getDeclaredMethod(clazz, "getMethodName");
    if (getMethodName != null)
      getMethodName.insertAfter("$_ = " + StackTraceFilter.class.getName() + ".checkAndReplaceMethodName($_);");

    // The element is filled in by the VM from the frame; filtering it as a one-frame trace writes
    // the replaced names into it.
    CtMethod toElement = JavassistUtil.getDeclaredMethod(clazz, "toStackTraceElement");
    if (toElement != null)
      toElement.insertAfter("$_ = " + StackTraceFilter.class.getName() + ".filterStackTrace(new StackTraceElement[] { $_ })[0];");
  }

}
