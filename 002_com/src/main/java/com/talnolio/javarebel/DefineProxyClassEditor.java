/*
 * DefineProxyProcessor runs this editor over defineProxyClass. It replaces each defineClass call
 * with a ReloadableProxies lookup and repeats the original call only when that lookup returns
 * null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class DefineProxyClassEditor extends ExprEditor {

  final DefineProxyProcessor owner;

  DefineProxyClassEditor(DefineProxyProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("defineClass".equals(call.getMethodName())) {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      // Argument positions depend on the receiver: a JavaLangAccess defineClass passes loader,
      // name and bytes as $1 to $3, while other defineClass calls give the loader as $5 and name
      // and bytes as $1 and $2.
      if(DefineProxyProcessor.isJavaLangAccessCall(call)) {
        sb.append("  Class result = ").append(ReloadableProxies.class.getName()).append("#getProxyClass($1, $2, $3, jrInterfaces);");
      } else {
        sb.append("  Class result = ").append(ReloadableProxies.class.getName()).append("#getProxyClass($5, $1, $2, jrInterfaces);");
      }
      sb.append("  if (result == null)");
      // $proceed($$) reissues the original call with its own arguments, so no added method is
      // needed.
      sb.append("    result = $proceed($$);");
      sb.append("  $_ = result;");
      sb.append("}");

      call.replace(sb.toString());
    }
  }
}
