package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Frames read directly from the stack map types put the locals in the locals and the stack on
 * the stack, and reading them leaves the method's instructions whole.
 */
public class ArrayFrameFixerTest {

  @Test
  public void framesFromStackMapKeepLocalsAndStackApart() throws Exception {
    ArrayFrameFixer fixer = new ArrayFrameFixer(null, "a/B", Opcodes.ACC_STATIC, "m", "(I)V", null, null, null);
    Label end = new Label();
    fixer.visitCode();
    fixer.visitVarInsn(Opcodes.ILOAD, 0);
    fixer.visitJumpInsn(Opcodes.IFEQ, end);
    fixer.visitLdcInsn("s");
    fixer.visitInsn(Opcodes.POP);
    fixer.visitLabel(end);
    fixer.visitFrame(Opcodes.F_NEW, 1, new Object[] {Opcodes.INTEGER}, 0, new Object[0]);
    fixer.visitInsn(Opcodes.RETURN);
    fixer.visitMaxs(1, 1);

    ArrayUsageScanner scanner = (ArrayUsageScanner) fixer.mv;
    Method read = ArrayFrameFixer.class.getDeclaredMethod("analyzeFromFrames", ArrayUsageScanner.class, ValueInterpreter.class);
    read.setAccessible(true);
    Frame<?>[] frames = (Frame<?>[]) read.invoke(fixer, scanner, new TrackingInterpreter(Opcodes.ASM9, TypeDescriptor.VOID_TYPE));

    // before the POP: the int argument in slot 0, the string on the stack
    assertEquals(TypeDescriptor.INT_TYPE, ((TrackedValue) frames[3].getLocal(0)).getType());
    assertEquals(TypeDescriptor.getObjectType("java/lang/String"), ((TrackedValue) frames[3].getStack(0)).getType());
    int walked = 0;
    for (Instruction insn = scanner.instructions.getFirst(); insn != null; insn = insn.getNext()) {
      walked++;
    }
    assertEquals(scanner.instructions.size(), walked);
  }
}
