package com.talnolio.javarebel;

class StackPatternUtil
{
  // Looks for a leading "sipush n; pop" marker (skipping labels, line numbers and frames),
  // removes it and returns n, or -1 when the marker is absent.
  static int findStackPattern(CodeBlock cb)
  {
    Instruction insn;
    for (insn = cb.instructions.getFirst(); 
      (insn != null) && (
      (insn.getType() == Instruction.FRAME) || 
      (insn.getType() == Instruction.LABEL) || 
      (insn.getType() == Instruction.LINE)); insn = insn.getNext())
    {
    }

    // 17 is sipush, so the value is limited to -32768..32767. A marker of -1 cannot be told apart
    // from a missing one.
    if ((insn == null) || (insn.getOpcode() != Opcodes.SIPUSH)) {
      return -1;
    }
    Instruction next;
    for (next = insn.getNext(); 
      (next != null) && (
      (next.getType() == Instruction.FRAME) || 
      (next.getType() == Instruction.LABEL) || 
      (next.getType() == Instruction.LINE)); next = next.getNext())
    {
    }

    // The sipush must be followed by a pop (87), so the marker leaves the stack unchanged.
    if ((next == null) || (next.getOpcode() != Opcodes.POP)) {
      return -1;
    }
    // Both instructions are removed before returning, so callers emit the body without the marker.
    cb.instructions.remove(insn);
    cb.instructions.remove(next);

    return ((IntInsn)insn).operand;
  }
}
