/*
 * Javassist editor that rewrites each getStackTrace call inside an instrumented method. The call's
 * result then passes through StackTraceFilter.filterStackTrace once VmBooted.booted is set.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class InternalStackTraceEditor extends ExprEditor {

  final ThrowableProcessor processor;

  InternalStackTraceEditor(ThrowableProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("getStackTrace".equals(m.getMethodName())) {
      // The original call still runs first through $proceed; before boot its array is returned
      // unchanged.
      m.replace("{" +
                "  $_ = $proceed($$);" +
                "  if (" + VmBooted.class.getName() + ".booted) " +
                "    $_ = " + StackTraceFilter.class.getName() + ".filterStackTrace($_);" +
                "}");
    }
  }

}
