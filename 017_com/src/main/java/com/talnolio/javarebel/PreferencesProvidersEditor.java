/*
 * Makes each call named providers in the edited method yield an empty iterator, so no service
 * providers are found.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PreferencesProvidersEditor extends ExprEditor {
  final PreferencesPatcher patcher;

  PreferencesProvidersEditor(PreferencesPatcher patcher) {
    this.patcher = patcher;
  }

  public void edit(MethodCall m) throws CannotCompileException {
    if ("providers".equals(m.getMethodName())) {
      // ArrayList resolves through the java.util import that PreferencesPatcher adds to the pool.
      m.replace("$_ = new ArrayList().iterator();");
    }
  }
}
