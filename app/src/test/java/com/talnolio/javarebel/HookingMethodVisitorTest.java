package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The stack slots that a rewritten call or field access needs are added to the method's maximum
 * stack; the instructions after it keep their opcodes (a BIPUSH stays a BIPUSH, not an LDC).
 */
public class HookingMethodVisitorTest {

  @Test
  public void extraStackGoesToTheMaximumNotToLaterOpcodes() throws Exception {
    final List<String> seen = new ArrayList<>();
    MethodVisitor out = new MethodVisitor(Opcodes.ASM9) {
      @Override
      public void visitIntInsn(int opcode, int operand) {
        seen.add("int " + opcode + " " + operand);
      }

      @Override
      public void visitMaxs(int maxStack, int maxLocals) {
        seen.add("maxs " + maxStack);
      }
    };
    HookingMethodVisitor visitor = new HookingMethodVisitor(out, (HookContext) null);
    // as after a rewritten instruction
    Field extraStack = HookingMethodVisitor.class.getDeclaredField("extraStack");
    extraStack.setAccessible(true);
    extraStack.setInt(visitor, 2);

    visitor.visitIntInsn(Opcodes.BIPUSH, 47);
    visitor.visitMaxs(1, 1);

    assertEquals("int " + Opcodes.BIPUSH + " 47", seen.get(0));
    assertEquals("maxs 3", seen.get(1));
  }
}
