package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The replacement body reaches the delegate before visitMaxs, as the visitor protocol asks.
 */
public class ClinitGuardMethodVisitorTest {

  @Test
  public void replacementBodyComesBeforeMaxs() {
    final List<String> seen = new ArrayList<>();
    MethodVisitor out = new MethodVisitor(Opcodes.ASM9) {
      @Override
      public void visitInsn(int opcode) {
        seen.add("insn " + opcode);
      }

      @Override
      public void visitMaxs(int maxStack, int maxLocals) {
        seen.add("maxs");
      }

      @Override
      public void visitEnd() {
        seen.add("end");
      }
    };
    MethodVisitor mv = new ClinitGuardMethodVisitor(out, true, "guarded");
    mv.visitCode();
    mv.visitInsn(Opcodes.NOP);
    mv.visitMaxs(0, 0);
    mv.visitEnd();

    assertEquals("[insn " + Opcodes.RETURN + ", maxs, end]", seen.toString());
  }
}
