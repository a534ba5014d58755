package com.talnolio.javarebel;

/** A failure of data flow analysis, at the instruction {@link #node} (null when not known). */
public class AnalysisException extends Exception {

  private static final long serialVersionUID = 1L;

  public final transient Instruction node;

  public AnalysisException(Instruction node, String message) {
    super(message);
    this.node = node;
  }

  public AnalysisException(Instruction node, String message, Throwable cause) {
    super(message, cause);
    this.node = node;
  }
}
