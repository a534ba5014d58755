package com.talnolio.javarebel;

class FrameAssigningVisitor extends InsnList {
  final StaticInitRewriter owner;

  FrameAssigningVisitor(StaticInitRewriter owner) {
    this.owner = owner;
  }

  // hands the analyzed frame of each instruction to the tracking visitor before the instruction is visited
  @Override
  public void accept(MethodVisitor mv) {
    // The walk must cover the same instruction list the analyzer saw, or the frames no longer line
    // up with their instructions.
    int i = 0;
    Instruction insn = this.getFirst();
    while (insn != null) {
      owner.clinitVisitor.frame = owner.frames[i++];
      insn.accept(mv);
      insn = insn.getNext();
    }
  }
}
