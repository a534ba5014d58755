package com.talnolio.javarebel;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Interpreter;

/**
 * The local variables and operand stack before an instruction, as an {@link Analyzer} computes
 * them. The slots and the execution of an instruction are the class-file library's frame; the
 * instructions and interpreter are this package's.
 */
public class Frame<V extends InterpreterValue> extends org.objectweb.asm.tree.analysis.Frame<V> {

  /** The analysis that executes instructions on this frame (set by each execution it hands on). */
  private transient Analyzer.Run<V> run;

  public Frame(int numLocals, int maxStack) {
    super(numLocals, maxStack);
  }

  public Frame(Frame<? extends V> frame) {
    super(frame);
  }

  /** Executes an instruction of the analyzed method on this frame. */
  public void execute(Instruction insn, ValueInterpreter<V> interpreter) throws AnalysisException {
    if (run == null || run.interpreter != interpreter) {
      throw new AnalysisException(insn, "the instruction is not one of a method being analyzed with this interpreter");
    }
    try {
      super.execute(run.toLibrary(insn), run);
    } catch (AnalyzerException e) {
      throw run.toOurs(e);
    }
  }

  /** The library analyzer's call: handed on to {@link #execute(Instruction, ValueInterpreter)}. */
  @Override
  public void execute(AbstractInsnNode insn, Interpreter<V> interpreter) throws AnalyzerException {
    if (!(interpreter instanceof Analyzer.Run)) {
      super.execute(insn, interpreter);
      return;
    }
    Analyzer.Run<V> run = (Analyzer.Run<V>) interpreter;
    this.run = run;
    try {
      execute(run.toOurs(insn), run.interpreter);
    } catch (AnalysisException e) {
      throw run.toLibrary(e);
    }
  }
}
