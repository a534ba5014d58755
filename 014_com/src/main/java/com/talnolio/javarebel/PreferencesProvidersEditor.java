/*
 * Replaces every providers() call in the edited method with an iterator over a new empty
 * ArrayList; ArrayList resolves through the java.util import that PreferencesProcessor adds.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PreferencesProvidersEditor extends ExprEditor {

  final PreferencesProcessor processor;
  
  PreferencesProvidersEditor(PreferencesProcessor processor) {
    this.processor = processor;
  }
  
  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("providers".equals(call.getMethodName())) {
      call.replace("$_ = new ArrayList().iterator();");
    }
  }
  
}
