package com.talnolio.javarebel;

/** A local variable of a {@link CodeBlock}: its name, descriptor, signature, scope and slot. */
public class LocalVariableInfo {

  public String name;
  public String desc;
  public String signature;
  public LabelInsn start;
  public LabelInsn end;
  public int index;

  public LocalVariableInfo(String name, String desc, String signature, LabelInsn start, LabelInsn end, int index) {
    this.name = name;
    this.desc = desc;
    this.signature = signature;
    this.start = start;
    this.end = end;
    this.index = index;
  }

  public void accept(MethodVisitor mv) {
    mv.visitLocalVariable(name, desc, signature, start.getLabel(), end.getLabel(), index);
  }
}
