/*
 * Expression editor used by ClassfileCacheProcessor that replaces each retransformClass call with
 * a read of the class's resource bytes through ClassfileCacheProcessor.getBytes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Replaces retransformClass calls with adding the class resource bytes, falling back to the original call.
 */
class RetransformCallEditor extends ExprEditor {
  final ClassfileCacheProcessor owner;

  RetransformCallEditor(ClassfileCacheProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (!"retransformClass".equals(m.getMethodName())) return;
    // When the bytes are not null they go to addClassfile on the enclosing object and the original
    // call is skipped. When getBytes returns null, retransformClass runs with its original
    // arguments.
    m.replace("byte[] _bytes = "+ClassfileCacheProcessor.class.getName()+".getBytes($1);" +
              "if (_bytes != null) {" +
              "  addClassfile($1, _bytes);" +
              "}" +
              "else {" +
              "  $proceed($$);" +
              "}"
    );
  }
}
