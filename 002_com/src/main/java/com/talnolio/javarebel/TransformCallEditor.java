/*
 * Expression editor used by DefineClassProcessor that wraps each transform call in
 * ClassTransformHooks enterMonitor and exitMonitor. Which argument is passed as the bytes depends
 * on the class that declares the call.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.util.ByteBufferConverter;

/**
 * Wraps transform calls with ClassTransformHooks enter and exit monitor calls.
 */
class TransformCallEditor extends ExprEditor {
  final DefineClassProcessor owner;

  TransformCallEditor(DefineClassProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (!"transform".equals(m.getMethodName())) return;

    // For calls declared on org.jboss.modules.ClassTransformer, the fourth argument goes through
    // ByteBufferConverter.convert. Every other transform call passes its fifth argument unchanged.
    boolean jboss7 = "org.jboss.modules.ClassTransformer".equals(m.getClassName());
    // enterMonitor gets the second argument as key and the first as its second value. The finally
    // block runs exitMonitor with the same key even if transform throws.
    m.replace("{" +
        "  " + ClassTransformHooks.class.getName() + ".enterMonitor($2, $1, " + (jboss7 ? ByteBufferConverter.class.getName() + ".convert($4)" : "$5") +  ");" +
        "  try {" +
        "    $_ = $proceed($$);" +
        "  }" +
        "  finally {" +
        "    " + ClassTransformHooks.class.getName() + ".exitMonitor($2);" +
        "  }" +
        "}");
  }
}
