/*
 * Filters the stack trace held by java.lang.management.ThreadInfo through
 * StackTraceFilter.filterStackTrace. Depending on which field the class declares, the trace is
 * filtered either once when the object is built or each time getStackTrace returns it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ThreadInfoProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    if (JavassistUtil.hasDeclaredField(clazz, "__processed"))
        return; // already processed

    // Marker field, so a class processed once is left alone afterwards.
    clazz.addField(CtField.make("private final boolean __processed = true;", clazz));

    String stackTraceFieldName = null;
    if (JavassistUtil.hasDeclaredField(clazz, "stackTrace"))
      stackTraceFieldName = "stackTrace";
    // stackTrace wins when both names exist.
    if (stackTraceFieldName == null && JavassistUtil.hasDeclaredField(clazz, "stackTraces"))
      stackTraceFieldName = "stackTraces";

    if (stackTraceFieldName != null) {
      // a stack trace field exists: filter it in constructors
      for (CtConstructor c : clazz.getDeclaredConstructors()) {
        // Only constructors that call super, not ones delegating to this(...), are edited. A
        // delegating chain therefore filters the field once rather than twice.
        if (c.callsSuper()) {
          c.insertAfter("{" +
              "  this." + stackTraceFieldName + " = " + StackTraceFilter.class.getName() + ".filterStackTrace(this." + stackTraceFieldName + ");" +
              "}");
        }
      }
    }
    else {
      // otherwise filter the result of getStackTrace
      clazz.getDeclaredMethod("getStackTrace")
        .insertAfter("$_ = " + StackTraceFilter.class.getName() + ".filterStackTrace($_);");
    }
  }

}
