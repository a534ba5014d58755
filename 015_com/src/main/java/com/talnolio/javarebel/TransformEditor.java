/*
 * Wraps each transform or transformClass call between ClassTransformHooks.enterMonitor and
 * exitMonitor, keyed by a variable named name, with exitMonitor in a finally block.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class TransformEditor extends ExprEditor {

  final FindClassProcessor processor;

  TransformEditor(FindClassProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("transform".equals(call.getMethodName()) || "transformClass".equals(call.getMethodName())) {
      StringBuilder buf = new StringBuilder();

      // The source refers to variables named name and bytes, so the enclosing method must have
      // both in scope or compilation fails.
      buf.append("{").append(ClassTransformHooks.class.getName()).append(".enterMonitor(name, this, bytes);").append("  try {")
          .append("    $_ = $proceed($$);").append("  }").append("  finally {").append("    ")
          .append(ClassTransformHooks.class.getName()).append(".exitMonitor(name);").append("  }").append("}");

      call.replace(buf.toString());
    }
  }

}
