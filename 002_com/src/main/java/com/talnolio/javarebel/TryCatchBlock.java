package com.talnolio.javarebel;

/** A try-catch block of a {@link CodeBlock}; type null catches everything (finally). */
public class TryCatchBlock {

  public LabelInsn start;
  public LabelInsn end;
  public LabelInsn handler;
  public String type;

  public TryCatchBlock(LabelInsn start, LabelInsn end, LabelInsn handler, String type) {
    this.start = start;
    this.end = end;
    this.handler = handler;
    this.type = type;
  }

  public void accept(MethodVisitor mv) {
    mv.visitTryCatchBlock(start.getLabel(), end.getLabel(), handler == null ? null : handler.getLabel(), type);
  }
}
