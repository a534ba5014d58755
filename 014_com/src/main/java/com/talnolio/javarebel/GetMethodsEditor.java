/*
 * Javassist expression editor that replaces every call named getMethods, whatever its owner or
 * signature, with the original call wrapped in ProxyClassReloader#sortMethods. In the replacement,
 * $proceed($$) runs the original call and $_ receives the wrapped result.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class GetMethodsEditor extends ExprEditor {

  final GenerateClassFileProcessor processor;

  GetMethodsEditor(GenerateClassFileProcessor processor) {
    this.processor = processor;
  }

  public void edit(MethodCall call) throws CannotCompileException {
    String name = call.getMethodName();
    if (name.equals("getMethods")) {
      call.replace("{" +
        "  $_ = " + ProxyClassReloader.class.getName() + "#sortMethods($proceed($$));" +
        "}");
    }
  }
}
