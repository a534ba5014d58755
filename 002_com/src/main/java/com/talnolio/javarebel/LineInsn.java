package com.talnolio.javarebel;

import java.util.Map;

/** A line number that starts at {@link #start}. */
public class LineInsn extends Instruction {

  public int line;
  public LabelInsn start;

  public LineInsn(int line, LabelInsn start) {
    super(-1);
    this.line = line;
    this.start = start;
  }

  @Override
  public int getType() {
    return LINE;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitLineNumber(line, start.getLabel());
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new LineInsn(line, clone(start, clonedLabels));
  }
}
