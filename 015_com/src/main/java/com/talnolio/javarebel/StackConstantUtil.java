package com.talnolio.javarebel;

class StackConstantUtil {

  /**
   * Removes a leading SIPUSH/POP marker pair and returns the pushed value, or -1 if there is none.
   */
  static int extractPoppedIntConstant(CodeBlock cp) {
    // skip frames, labels and line numbers
    Instruction in = cp.instructions.getFirst();
    while (in != null && (in.getType() == 14 || in.getType() == 8
        || in.getType() == 15)) {
      in = in.getNext();
    }
    // 17 is SIPUSH, so BIPUSH or ICONST markers are not recognised. A marker value of -1 cannot be
    // told apart from no marker.
    if (in == null || in.getOpcode() != 17) {
      return -1;
    }
    Instruction pop = in.getNext();
    while (pop != null && (pop.getType() == 14 || pop.getType() == 8
        || pop.getType() == 15)) {
      pop = pop.getNext();
    }
    if (pop == null || pop.getOpcode() != 87) {
      return -1;
    }
    // Both instructions are removed only when the full pair was found; otherwise the buffer is
    // left untouched.
    cp.instructions.remove(in);
    cp.instructions.remove(pop);
    return ((IntInsn) in).operand;
  }

}
