/*
 * Emits into a method visitor a jump instruction that targets its own label, with one of several
 * fixed flag values in the opcode slot. Each named helper only chooses the value it passes to
 * readWith.
 */
package com.talnolio.javarebel;

public class ClassReadUtil {
  public static void readPlain(MethodVisitor cv) {
    readWith(cv, 0xFFFC);
  }

  public static void readNoCode(MethodVisitor cv) {
    readWith(cv, 0xFFFB);
  }

  public static void readNoDebug(MethodVisitor mv) {
    readWith(mv, 0xFFFE);
  }

  public static void readNoFrames(MethodVisitor cv) {
    readWith(cv, 0xFFFD);
  }

  public static void readAll(MethodVisitor cv) {
    readWith(cv, 0xFFFF);
  }

  // Places a new label and attaches the given marker value to it
  public static void readWith(MethodVisitor cv, int flags) {
    Label label = new Label();
    cv.visitLabel(label);
    // The label is visited before the jump, so the jump points back at its own position.
    cv.visitJumpInsn(flags, label);
  }
}
