package com.talnolio.javarebel;

import java.util.List;

/**
 * The semantics of the bytecode instructions for an {@link Analyzer}: makes the values that the
 * instructions produce from the values they take, and merges values where control flow meets.
 */
public abstract class ValueInterpreter<V extends InterpreterValue> {

  protected final int api;

  protected ValueInterpreter(int api) {
    this.api = api;
  }

  /** A value of the given type (null: an uninitialized or unused slot). */
  public abstract V newValue(TypeDescriptor type);

  /** ACONST_NULL, constants, BIPUSH, SIPUSH, LDC, JSR, GETSTATIC, NEW. */
  public abstract V newOperation(Instruction insn) throws AnalysisException;

  /** Loads, stores, DUP*, SWAP. */
  public abstract V copyOperation(Instruction insn, V value) throws AnalysisException;

  /** Instructions taking one value (negation, conversions, IFxx, switches, returns, GETFIELD, ...). */
  public abstract V unaryOperation(Instruction insn, V value) throws AnalysisException;

  /** Instructions taking two values (array loads, arithmetic, compares, PUTFIELD, ...). */
  public abstract V binaryOperation(Instruction insn, V value1, V value2) throws AnalysisException;

  /** Array stores. */
  public abstract V ternaryOperation(Instruction insn, V value1, V value2, V value3) throws AnalysisException;

  /** Invocations and MULTIANEWARRAY. */
  public abstract V naryOperation(Instruction insn, List<? extends V> values) throws AnalysisException;

  /** A return instruction: value is the returned value, expected the value of the method's return type. */
  public abstract void returnOperation(Instruction insn, V value, V expected) throws AnalysisException;

  /** The value of a slot where two control flows meet. */
  public abstract V merge(V value1, V value2);
}
