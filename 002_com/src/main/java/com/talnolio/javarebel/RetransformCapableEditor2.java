/*
 * Javassist expression editor that leaves every call named setHasRetransformableTransformers in
 * place and follows it with a static call to setRetransformCapable(this, false) on the holder
 * class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Appends a call to setRetransformCapable(this, false) on the holder class
 * after every setHasRetransformableTransformers call.
 */
class RetransformCapableEditor2 extends ExprEditor {

  final String holderClassName;

  final AgentBootstrapProcessor enclosingEditor;

  RetransformCapableEditor2(AgentBootstrapProcessor agentBootstrapProcessor,
                                final String jrebelClazzName) {
    this.enclosingEditor = agentBootstrapProcessor;
    holderClassName = jrebelClazzName;
  }

  @Override
  public void edit(final MethodCall method) throws CannotCompileException {
    // Matches by method name only, so any owner class or signature qualifies.
    if("setHasRetransformableTransformers".equals(method.getMethodName())) {
      // $proceed($$) reruns the original call with its arguments; the inserted code refers to
      // this, so the enclosing method must be an instance method for it to compile.
      method.replace
        ("$proceed($$);" + holderClassName + ".setRetransformCapable(this, false);");
    }
  }
}
