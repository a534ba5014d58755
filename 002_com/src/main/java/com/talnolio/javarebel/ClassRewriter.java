package com.talnolio.javarebel;

public class ClassRewriter {

  /**
   * Parses b and feeds it through ClassPatchVisitor. Nothing is returned.
   */
  public static void transformClass(byte b[]) {
    ClassWriter cw = new ClassWriter(0);
    ClassPatchVisitor cv = new ClassPatchVisitor(cw, false);
    ClassReader cr = new ClassReader(b);
    cr.accept(cv, 0);
  }
}
