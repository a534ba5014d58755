/*
 * Expression editor used by FindResourceProcessor that wraps each transform call in
 * ClassTransformHooks enterMonitor and exitMonitor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Wraps transform calls with ClassTransformHooks enter and exit monitor calls.
 */
class TransformMonitorEditor extends ExprEditor {
  final FindResourceProcessor owner;

  TransformMonitorEditor(FindResourceProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (!"transform".equals(m.getMethodName())) return;
    // Unlike TransformCallEditor, this passes the calling object instead of the first argument and
    // always uses $5. The finally block pairs exitMonitor($2) with the enter even when transform
    // throws.
    m.replace("{" +
        "  " + ClassTransformHooks.class.getName() + ".enterMonitor($2, this, $5);" +
        "  try {" +
        "    $_ = $proceed($$);" +
        "  }" +
        "  finally {" +
        "    " + ClassTransformHooks.class.getName() + ".exitMonitor($2);" +
        "  }" +
        "}");
  }
}
