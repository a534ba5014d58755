/*
 * Rewrites each getSystemProperty or getProperty call inside the Class-keyed find method: while
 * ReentryGuard#isActive() is true and the call's first argument equals the factory id, the call
 * yields the fallback class name instead.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ClassFindPropertyEditor extends ExprEditor {

  final FindMethodProcessor _proc;
  static Class<?> _activationclass;

  ClassFindPropertyEditor(FindMethodProcessor proc) {
    _proc = proc;
  }

  public void edit(MethodCall call) throws CannotCompileException {
    if ("getSystemProperty".equals(call.getMethodName()) ||
        "getProperty".equals(call.getMethodName())) {

      StringBuffer expr = new StringBuffer();
      expr.append("{");
      expr.append("  if (");
      // _factoryId and _fallbackClassName are locals that FindMethodProcessor adds and fills at
      // method entry; $proceed($$) makes the original call with its own arguments.
      expr.append(_activationclass != null ? _activationclass.getName() : (_activationclass = new ReentryGuard[0].getClass().getComponentType()).getName());
      expr.append("#isActive() && _factoryId.equals($1))");
      expr.append("    $_ = _fallbackClassName;");
      expr.append("  else");
      expr.append("    $_ = $proceed($$);");
      expr.append("}");
      call.replace(expr.toString());
    }
  }

}
