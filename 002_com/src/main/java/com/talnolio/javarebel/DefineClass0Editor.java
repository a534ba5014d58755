/*
 * Used by DefineClass0Processor on the proxy-class method: each defineClass0 call first asks
 * ReloadableProxies and calls the added wrapper only when that lookup gives null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Replaces defineClass0 calls with a reloadable proxy lookup that falls back to jrDefineClass0.
 */
class DefineClass0Editor extends ExprEditor {

  final DefineClass0Processor owner;

  DefineClass0Editor(DefineClass0Processor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("defineClass0".equals(call.getMethodName())) {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      // $1 to $3 are the replaced call's first three arguments. jrInterfaces is the local that
      // DefineClass0Processor declares and fills before running this editor, so this text compiles
      // only inside that method.
      sb.append("  Class result = ").append(ReloadableProxies.class.getName()).append("#getProxyClass($1, $2, $3, jrInterfaces);");
      sb.append("  if (result == null)");
      sb.append("    result = ").append(DefineClass0Processor.jrDefineClass0Name).append("($$);");
      // $_ carries the chosen class back as the value of the replaced call.
      sb.append("  $_ = result;");
      sb.append("}");

      call.replace(sb.toString());
    }
  }
}
