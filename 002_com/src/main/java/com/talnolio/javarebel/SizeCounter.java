package com.talnolio.javarebel;

import java.util.IdentityHashMap;
import java.util.Map;

import org.objectweb.asm.commons.CodeSizeEvaluator;

/**
 * A method visitor that counts the minimum and maximum size in bytes of the code it is given (a
 * jump may need the wide form), and passes the events on to mv (which may be null). The sizes
 * are the class-file library's code size evaluator's.
 */
public class SizeCounter extends MethodVisitor {

  private final CodeSizeEvaluator evaluator;

  public SizeCounter(MethodVisitor mv) {
    this(mv, new IdentityHashMap<org.objectweb.asm.Label, Label>());
  }

  private SizeCounter(MethodVisitor mv, Map<org.objectweb.asm.Label, Label> labels) {
    this(new CodeSizeEvaluator(mv == null ? null : new ClassFileBridge.MethodIn(mv, labels)), labels);
  }

  private SizeCounter(CodeSizeEvaluator evaluator, Map<org.objectweb.asm.Label, Label> labels) {
    super(Opcodes.ASM9, new ClassFileBridge.MethodOut(evaluator, labels));
    this.evaluator = evaluator;
  }

  public int getMinSize() {
    return evaluator.getMinSize();
  }

  public int getMaxSize() {
    return evaluator.getMaxSize();
  }
}
