/*
 * Rewrites each getProperty or getSystemProperty call inside the patched find(String, String).
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class FactoryPropertyEditor extends ExprEditor {

  final FactoryFinderProcessor processor;
  
  FactoryPropertyEditor(FactoryFinderProcessor processor) {
    this.processor = processor;
  }
  
  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("getSystemProperty".equals(call.getMethodName()) ||
        "getProperty".equals(call.getMethodName()) 
    ) {
      // While ReloadMonitor is active and the key equals _factoryId, the call's result becomes
      // _fallbackClassName; in every other case the original call runs unchanged.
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
