package com.talnolio.javarebel;

/**
 * Finds a leading SIPUSH constant followed by POP, removes both and returns the constant, or -1 when there is none
 */
class ConstantIntExtractor {

  static int extractIntConstant(CodeBlock method) {
    Instruction node = method.instructions.getFirst();
    // Frames, line numbers and labels are skipped, so a marker preceded by debug information is
    // still found.
    while (node != null && (node.getType() == Instruction.FRAME || node.getType() == Instruction.LINE
        || node.getType() == Instruction.LABEL)) {
      node = node.getNext();
    }
    if (node != null && node.getOpcode() == Opcodes.SIPUSH) {
      // extract next node
      Instruction nextNonFrameNode = node.getNext();
      while (nextNonFrameNode != null
          && (nextNonFrameNode.getType() == Instruction.FRAME 
              || nextNonFrameNode.getType() == Instruction.LABEL 
              || nextNonFrameNode.getType() == Instruction.LINE)) {
        nextNonFrameNode = nextNonFrameNode.getNext();
      }
      // check opcode
      if (nextNonFrameNode != null && nextNonFrameNode.getOpcode() == Opcodes.POP) {
        // The two instructions are removed only on a match. When -1 is returned, the method is
        // left as it was.
        method.instructions.remove(node);
        method.instructions.remove(nextNonFrameNode);
        return ((IntInsn) node).operand;
      } else {
        return -1;
      }
    } else {
      return -1;
    }
  }
}
