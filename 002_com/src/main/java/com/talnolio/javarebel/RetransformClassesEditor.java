/*
 * Javassist editor that wraps each call to a method named retransformClasses, on any class.
 * enterRetransform receives the call's first argument, the original call runs with all its
 * arguments and its result is kept, and exitRetransform sits in finally so it runs even if the
 * call throws.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

import com.talnolio.jrebelbase.util.RedefineTracker;

class RetransformClassesEditor extends ExprEditor {

  final AddInstrumentationProcessor processor;

  RetransformClassesEditor(AddInstrumentationProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("retransformClasses".equals(call.getMethodName())) {
        call.replace("{  " + RedefineTracker.class.getName() + ".enterRetransform($1);" +
                "  try {" +
                "    $_ = $proceed($$);" +
                "  } finally {" +
                "    " + RedefineTracker.class.getName() + ".exitRetransform();" +
                "  }" +
                "}");
    }
  }
}
