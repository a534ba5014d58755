/*
 * Before executing an INVOKESPECIAL <init> on a receiver marked NULL_VALUE, this frame relabels
 * every NULL_VALUE local and stack value as THIS_VALUE. That marks all copies of the receiver as
 * constructed at once, and normal execution then proceeds.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

class SuperCtorFrame extends Frame<BasicValue> {

  public SuperCtorFrame(int altstate, int reason) {
    super(altstate, reason);
  }

  public SuperCtorFrame( Frame<? extends BasicValue> src) {
    super(src);
  }

  @Override
  public void execute(Instruction insn, ValueInterpreter<BasicValue> interpreter) throws AnalysisException {
    if (insn.getOpcode() == Opcodes.INVOKESPECIAL) {
      MethodInsn mi = (MethodInsn) insn;
      // Example: with five stack values and two arguments, the top index is 4 and the receiver
      // sits at 4 - 2 = 2.
      int stackSize = getStackSize() - 1; // index of the top stack slot
      int argCount = TypeDescriptor.getArgumentTypes(mi.desc).length;
      if ("<init>".equals(mi.name) && getStack(stackSize - argCount) == SuperCtorCallAnalyzer.NULL_VALUE) {
        for (int i = 0; i < getLocals(); i++) {
          if (getLocal(i) == SuperCtorCallAnalyzer.NULL_VALUE) {
            setLocal(i, SuperCtorCallAnalyzer.THIS_VALUE);
          }
        }
        // The stack is rebuilt bottom to top, so the order of values is kept.
        LinkedList<BasicValue> s = new LinkedList<BasicValue>();
        for (int i = 0; i < getStackSize(); i++) {
          BasicValue var = getStack(i);
          if (var == SuperCtorCallAnalyzer.NULL_VALUE) {
            var = SuperCtorCallAnalyzer.THIS_VALUE;
          }
          s.add(var);
        }
        clearStack();
        for (BasicValue var : s)
          push(var);
      }
    }
    super.execute(insn, interpreter);
  }
}
