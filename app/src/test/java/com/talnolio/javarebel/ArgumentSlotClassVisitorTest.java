package com.talnolio.javarebel;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * A long argument takes two local slots, so the argument after it still gets a whole-body entry.
 */
public class ArgumentSlotClassVisitorTest {

  @Test
  public void argumentAfterLongSpansTheBody() {
    final Label[] firstLabel = new Label[1];
    final Label[] startOfInt = new Label[1];
    final MethodVisitor out = new MethodVisitor(Opcodes.ASM9) {
      @Override
      public void visitLabel(Label label) {
        if (firstLabel[0] == null) {
          firstLabel[0] = label;
        }
      }

      @Override
      public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        if (index == 2) {
          startOfInt[0] = start;
        }
      }
    };
    ClassVisitor writer = new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return out;
      }
    };
    MethodVisitor mv = new ArgumentSlotClassVisitor(writer)
        .visitMethod(Opcodes.ACC_STATIC, "m", "(JI)V", null, null);
    mv.visitCode();
    Label later = new Label();
    mv.visitLabel(later);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitLocalVariable("b", "I", null, later, later, 2);
    mv.visitMaxs(0, 3);

    assertSame(firstLabel[0], startOfInt[0]);
  }
}
