/*
 * Replaces each getImpl call in StackWalker's methods with code that first hands out frames left
 * in the thread's jrStackBuffer. When that buffer is empty, the code pulls raw frames through
 * StackTraceFilter.filterNextFrame until one is kept.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class StackWalkerCallEditor extends ExprEditor {

  final StackWalkerProcessor processor;

  StackWalkerCallEditor(StackWalkerProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // jrStackBuffer is the thread-local list that StackWalkerProcessor sets around walkImpl.
    // Frames buffered but not yet returned serve the next calls, in order.
    if ("getImpl".equals(m.getMethodName()))
      m.replace("List jrForwardBuffer = (List)jrStackBuffer.get();" +
          "if (jrForwardBuffer.size() > 0) {" +
          "  $_ = ($r)jrForwardBuffer.remove(0);" +
          "} else {" +
          "  int state = 0;" +
          // the loop ends once filterNextFrame returns -1, after it has buffered a frame to return
          "  while (state >= 0) {" +
          "    state = " + StackTraceFilter.class.getName() + ".filterNextFrame(jrForwardBuffer, $proceed($$), state);" +
          "  }" +
          "  $_ = ($r)jrForwardBuffer.remove(0);" +
          "}");
  }

}
