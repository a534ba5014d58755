/*
 * An ExprEditor that, when a method body is instrumented, replaces every call to a method with the
 * given name, whatever its owner class or signature, with the given source.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

final class MethodCallReplacer extends ExprEditor {
  final String methodName;
  final String src;
  MethodCallReplacer(String mn, String s) {
    methodName = mn;
    src = s;
  }
  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (m.getMethodName().equals(methodName)) {
      m.replace(src);
    }
  }
}
