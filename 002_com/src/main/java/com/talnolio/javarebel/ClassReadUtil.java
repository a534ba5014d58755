package com.talnolio.javarebel;

public class ClassReadUtil {
  public static void readPlain(BytecodeEmitter cv) {
    readWith(cv, 0xFFFC);
  }

  public static void readNoCode(BytecodeEmitter cv) {
    readWith(cv, 0xFFFB);
  }

  public static void readNoDebug(BytecodeEmitter mv) {
    readWith(mv, 0xFFFE);
  }

  public static void readNoFrames(BytecodeEmitter cv) {
    readWith(cv, 0xFFFD);
  }

  public static void readAll(BytecodeEmitter cv) {
    readWith(cv, 0xFFFF);
  }

  // Places a new label and attaches the given marker value to it
  public static void readWith(BytecodeEmitter cv, int flags) {
    Label label = new Label();
    cv.visitLabel(label);
    cv.visitMarker(flags, label);
  }
}
