package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.ReloadScope;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class TrustedFinalFieldEditor extends ExprEditor {

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (m.getMethodName().equals("isTrustedFinalField")) {
      // While ReloadScope is active, a true result becomes false. A false result is always
      // kept.
      m.replace("$_ = $proceed($$);" +
                        "if ($_ && " + ReloadScope.class.getName() + ".isActive()) {" +
                        "  $_ = false;" +
                        "}");
    }
  }
}
