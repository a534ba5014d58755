/*
 * Rewrites bytecode call sites of getResourceAsStream and getResource. When the call target is a
 * RebelServletContext, the lookup is redirected to the servlet integration's transparent resource
 * methods, and any other target keeps its original call. All other method calls are left as they
 * are.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public class TransparentResourceExprEditor extends ExprEditor {

  public void edit(MethodCall mc) throws CannotCompileException {
    if ("getResourceAsStream".equals(mc.getMethodName())) {
      // In javassist, $0 is the call target, $1 its first argument, $_ the result, and
      // $proceed($$) the original call.
      mc.replace("if ($0 instanceof RebelServletContext) {"
          +"  $_ = ServletIntegrationFactory.getInstance().getTransparentResourceAsStream((RebelServletContext) $0, $1);"
          +"} else {"
          +"  $_ = $proceed($$);"
          +"}");
    } else if ("getResource".equals(mc.getMethodName())) {
      mc.replace("if ($0 instanceof RebelServletContext) {"
          +"  $_ = ServletIntegrationFactory.getInstance().getTransparentResource((RebelServletContext) $0, $1);"
          +"} else {"
          +"  $_ = $proceed($$);"
          +"}");
    }
  }

}
