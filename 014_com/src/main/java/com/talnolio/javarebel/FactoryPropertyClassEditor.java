/*
 * Rewrites each getProperty or getSystemProperty call inside the patched find(Class, String).
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class FactoryPropertyClassEditor extends ExprEditor {

  final FactoryFinderProcessor processor;
  
  FactoryPropertyClassEditor(FactoryFinderProcessor processor) {
    this.processor = processor;
  }
  
  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("getSystemProperty".equals(call.getMethodName()) ||
        "getProperty".equals(call.getMethodName()) 
    ) {
      // If ReloadMonitor is active and the key $1 equals the local _factoryId, $_ receives
      // _fallbackClassName and the real lookup is skipped; otherwise $proceed($$) runs the
      // original call with its arguments.
      String code =
        "{" +
        "  if (" + ReloadMonitor.class.getName() + "#isActive() && _factoryId.equals($1))" +
        "    $_ = _fallbackClassName;" +
        "  else" + 
        "    $_ = $proceed($$);" +
        "}";
      call.replace(code);
    }
  }
  
}
