/*
 * Replays buffered instructions in list order, setting the analyzer's frame for each instruction
 * and the following frame, or null at the end. It needs one frame per instruction.
 */
package com.talnolio.javarebel;

class SuperCtorCodeFlusher extends InsnList {
  final SuperCtorCallAnalyzer owner;
  
  SuperCtorCodeFlusher(SuperCtorCallAnalyzer owner) {
    this.owner = owner;
  }
  

  @Override
  public void accept(MethodVisitor ce) {
    Instruction next = getFirst();
    int index = 0;
    while (next != null) {
      owner.currentFrame = owner.frames[index++];
      owner.nextFrame = owner.frames.length > index ? owner.frames[index] : null;
      next.accept(ce);
      next = next.getNext();
    }
  }
}
