/*
 * UpdateRetransformProcessor uses this editor so that each retransformClasses call is bracketed by
 * RedefineTracker calls.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.util.RedefineTracker;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Wraps retransformClasses calls between enterRetransform and exitRetransform.
 */
class RetransformEditor extends ExprEditor {

  final UpdateRetransformProcessor owner;

  RetransformEditor(UpdateRetransformProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("retransformClasses".equals(call.getMethodName())) {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      // enterRetransform receives the call's first argument and runs before the try, so
      // exitRetransform runs only once enter has returned.
      sb.append("  ").append(RedefineTracker.class.getName()).append(".enterRetransform($1);");
      sb.append("  try {");
      sb.append("    $_ = $proceed($$);");
      sb.append("  } finally {");
      // Being in finally, exitRetransform runs even when retransformClasses throws, keeping enter
      // and exit paired.
      sb.append("    ").append(RedefineTracker.class.getName()).append(".exitRetransform();");
      sb.append("  }");
      sb.append("}");

      call.replace(sb.toString());
    }
  }
}
