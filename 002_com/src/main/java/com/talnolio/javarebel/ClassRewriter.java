package com.talnolio.javarebel;

public class ClassRewriter {

  /**
   * Parses b and feeds it through CheckClassAdapter. Nothing is returned.
   */
  public static void transformClass(byte b[]) {
    ClassWriter cw = new ClassWriter(0);
    CheckClassAdapter cv = new CheckClassAdapter(cw, false);
    ClassReader cr = new ClassReader(b);
    cr.accept(cv, 0);
  }
}
