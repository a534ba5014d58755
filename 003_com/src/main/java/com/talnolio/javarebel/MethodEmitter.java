/*
 * Callback interface through which the content of one method is emitted. It covers annotations,
 * including parameter annotations and the annotation default, plus attributes, the start of the
 * code, stack map frames, each kind of instruction, labels, try-catch blocks, local variable and
 * line number debug info, the maximum stack and locals, and the end of the method.
 */
package com.talnolio.javarebel;

public interface MethodEmitter {

  public AnnotationVisitor annotationDefault();

  public AnnotationVisitor annotation(String desc, boolean visible);

  /**
   * parameter is the index of the parameter that the annotation belongs to.
   */
  public AnnotationVisitor parameterAnnotation(int parameter, String desc, boolean visible);

  public void attribute(Attribute attr);

  public void beginCode();

  /**
   * nLocal and nStack give how many entries of the local and stack arrays are in use.
   */
  public void frame(int type, int nLocal, Object[] local, int nStack, Object[] stack);

  public void insn(int opcode);

  public void intInsn(int opcode, int operand);

  public void varInsn(int opcode, int var);

  public void typeInsn(int opcode, String desc);

  public void fieldInsn(int opcode, String owner, String name, String desc);

  public void methodInsn(int opcode, String owner, String name, String desc);

  public void jumpInsn(int opcode, Label label);

  public void label(Label label);

  public void ldcInsn(Object cst);

  public void iincInsn(int var, int increment);

  public void tableSwitchInsn(int min, int max, Label dflt, Label labels[]);

  public void lookupSwitchInsn(Label dflt, int keys[], Label labels[]);

  public void multiANewArrayInsn(String desc, int dims);

  public void tryCatchBlock(Label start, Label end, Label handler, String type);

  public void localVariable(String name, String desc, String signature, Label start, Label end, int index);

  public void lineNumber(int line, Label start);

  public void maxs(int maxStack, int maxLocals);

  public void end();

}
