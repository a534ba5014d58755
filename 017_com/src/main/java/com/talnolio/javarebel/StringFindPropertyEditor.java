package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class StringFindPropertyEditor extends ExprEditor {

  final FindMethodProcessor _proc;
  static Class<?> _activationclass;

  StringFindPropertyEditor(FindMethodProcessor proc) {
    _proc = proc;
  }

  /**
   * Replaces every getSystemProperty and getProperty call in find. While the reentry guard is
   * active and the key equals the factory id, the lookup is skipped and the fallback class name is
   * returned.
   */
  public void edit(MethodCall call) throws CannotCompileException {
    if ("getSystemProperty".equals(call.getMethodName()) ||
        "getProperty".equals(call.getMethodName())) {

      StringBuffer expr = new StringBuffer();
      expr.append("{");
      expr.append("  if (");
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
