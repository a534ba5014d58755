/*
 * Wraps each doPreProcess call between ClassTransformHooks.enterMonitor and exitMonitor, keyed by
 * the call's second argument.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PreProcessEditor extends ExprEditor {

  final ClassLoaderProcessor processor;

  PreProcessEditor(ClassLoaderProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("doPreProcess".equals(call.getMethodName())) {
      StringBuilder buf = new StringBuilder();
      // $1 and $2 are the call's first and second arguments, and this is the object running the
      // instrumented method. The finally block keeps enter and exit paired even when the call
      // throws.
      buf.append("{  ").append(ClassTransformHooks.class.getName()).append(".enterMonitor($2, this, $1);").append("  try {").append("    $_ = $proceed($$);")
          .append("  }").append("  finally {").append("    ").append(ClassTransformHooks.class.getName())
          .append(".exitMonitor($2);").append("  }").append("}");

      call.replace(buf.toString());
    }
  }

}
