package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class NullConversionEditor extends ExprEditor {

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // The original result is checked first, and a true result becomes false when
    // MethodHandleFacade.conversionNeeded reports a conversion for the first two arguments.
    if ("isNullConversion".equals(m.getMethodName())) {
      m.replace("$_ = $proceed($$) && !" + com.talnolio.jrebelbase.facade.MethodHandleFacade.class.getName() + ".conversionNeeded($1, $2);");
    }
  }
  
}
