/*
 * ProxyApplyProcessor runs this editor over apply. It replaces calls to Proxy's access$ methods
 * with a ReloadableProxies lookup that falls back to the jrDefineClass0 method added to Proxy.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Proxy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ProxyAccessEditor extends ExprEditor {

  final ProxyApplyProcessor owner;

  ProxyAccessEditor(ProxyApplyProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    // Both the access$ prefix and the Proxy declaring class must match; access$ methods of other
    // classes are left alone.
    if (call.getMethodName().startsWith("access$") &&
      "java.lang.reflect.Proxy".equals(call.getClassName())) {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      // $1 to $3 are the replaced call's first three arguments; jrInterfaces is the local that
      // ProxyApplyProcessor sets from apply's second parameter.
      sb.append("  Class result = ").append(ReloadableProxies.class.getName()).append("#getProxyClass($1, $2, $3, jrInterfaces);");
      sb.append("  if (result == null)");
      sb.append("    result = ").append(Proxy.class.getName()).append("#jrDefineClass0($$);");
      sb.append("  $_ = result;");
      sb.append("}");

      call.replace(sb.toString());
    }
  }
}
