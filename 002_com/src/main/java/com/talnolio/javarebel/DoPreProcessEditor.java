/*
 * Expression editor used by ClassLoaderProcessor that wraps each doPreProcess call in a
 * ClassTransformHooks enterMonitor and exitMonitor pair.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Wraps doPreProcess calls with ClassTransformHooks enter and exit monitor calls.
 */
class DoPreProcessEditor extends ExprEditor {
  final ClassLoaderProcessor owner;

  DoPreProcessEditor(ClassLoaderProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (!"doPreProcess".equals(m.getMethodName())) return;
    // enterMonitor gets the call's second argument, the calling object and the first argument. The
    // finally block runs exitMonitor with the same second argument even if doPreProcess throws, so
    // enter and exit stay paired, and $_ keeps the original return value.
    m.replace("{" +
        "  " + ClassTransformHooks.class.getName() + ".enterMonitor($2, this, $1);" +
        "  try {" +
        "    $_ = $proceed($$);" +
        "  }" +
        "  finally {" +
        "    " + ClassTransformHooks.class.getName() + ".exitMonitor($2);" +
        "  }" +
        "}");
  }
}
