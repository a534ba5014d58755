package com.talnolio.javarebel;

/**
 * A value of a {@link Frame}: what an interpreter knows of a local variable or stack slot.
 * {@link #getSize()} is 1 or 2 (long and double). It is the class-file library's analysis value,
 * so that frames can be computed by the library's analyzer.
 */
public interface InterpreterValue extends org.objectweb.asm.tree.analysis.Value {

  int getSize();
}
