/*
 * Replaces each retransformClass call: the class bytes are read with
 * CachedClassfileProcessor.getBytes and passed to addClassfile, and the original call proceeds
 * only when getBytes returns null. The unqualified addClassfile(Class, byte[]) must resolve in the
 * edited class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RetransformClassEditor extends ExprEditor {

  final CachedClassfileProcessor processor;

  RetransformClassEditor(CachedClassfileProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("retransformClass".equals(m.getMethodName())) {
      m.replace("byte[] _bytes = " + CachedClassfileProcessor.class.getName() + ".getBytes($1);" +
          "if (_bytes != null) {" +
          "  addClassfile($1, _bytes);" +
          "}" +
          "else {" +
          "  $proceed($$);" +
      "}");
    }
  }
}
