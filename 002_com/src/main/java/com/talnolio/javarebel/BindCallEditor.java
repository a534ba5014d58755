package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class BindCallEditor extends ExprEditor {

  BindCallEditor(CastHandleRewriter processor) {
    this.processor = processor;
  }

  final CastHandleRewriter processor;

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // Every bind call in the method is replaced, so its result always comes from
    // MethodHandleFacade.getCastHandle, with the first argument cast to Class.
    if ("bind".equals(m.getMethodName())) {
      m.replace("$_ = " + com.talnolio.jrebelbase.facade.MethodHandleFacade.class.getName()
                        + ".getCastHandle((Class) $1);");
    }
  }
}
