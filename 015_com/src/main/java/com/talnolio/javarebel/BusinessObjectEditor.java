/*
 * Javassist expression editor that rewrites each getBusinessObject call so its result passes
 * through VersionFacade.getCurrentInstance before the caller gets it.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.VersionFacade;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class BusinessObjectEditor extends ExprEditor {

  final InvokeProcessor processor;

  BusinessObjectEditor(InvokeProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("getBusinessObject".equals(call.getMethodName())) {
      StringBuilder buf = new StringBuilder();
      // $proceed($$) runs the original call with its own arguments; assigning $_ sets the value
      // the replaced expression yields.
      buf.append("Object result = $proceed($$);").append("result = ").append(VersionFacade.class.getName())
          .append(".getCurrentInstance(result);").append("$_ = result;");

      call.replace(buf.toString());
    }
  }

}
