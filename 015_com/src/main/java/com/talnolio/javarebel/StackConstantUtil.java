package com.talnolio.javarebel;

class StackConstantUtil {

  /**
   * Removes a leading SIPUSH/POP marker pair and returns the pushed value, or -1 if there is none.
   */
  static int extractPoppedIntConstant(CodeBlock cp) {
    // skip frames, labels and line numbers
    Instruction in = cp.instructions.getFirst();
    while (in != null && (in.getType() == Instruction.FRAME || in.getType() == Instruction.LABEL
        || in.getType() == Instruction.LINE)) {
      in = in.getNext();
    }
    // 17 is SIPUSH, so BIPUSH or ICONST markers are not recognised. A marker value of -1 cannot be
    // told apart from no marker.
    if (in == null || in.getOpcode() != Opcodes.SIPUSH) {
      return -1;
    }
    Instruction pop = in.getNext();
    while (pop != null && (pop.getType() == Instruction.FRAME || pop.getType() == Instruction.LABEL
        || pop.getType() == Instruction.LINE)) {
      pop = pop.getNext();
    }
    if (pop == null || pop.getOpcode() != Opcodes.POP) {
      return -1;
    }
    // Both instructions are removed only when the full pair was found; otherwise the buffer is
    // left untouched.
    cp.instructions.remove(in);
    cp.instructions.remove(pop);
    return ((IntInsn) in).operand;
  }

}
