package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The choice between invokedynamic and a direct invoke in a conflict method follows the class
 * file version, not the access flags.
 */
public class ConflictGeneratorTest {

  @Test
  public void abstractJava6ClassGetsADirectInvoke() {
    final List<String> seen = new ArrayList<>();
    final MethodVisitor out = new MethodVisitor(Opcodes.ASM9) {
      @Override
      public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        seen.add("invoke " + owner + "." + name + desc);
      }

      @Override
      public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... args) {
        seen.add("indy " + name + desc);
      }
    };
    ClassVisitor writer = new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return out;
      }
    };
    ClassInfo2 info = new ClassInfo2("a/Caller", null);
    info.setVersion(Opcodes.V1_6);
    info.setAccess(Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_ABSTRACT);

    new ConflictGenerator(writer, null, info).methodConflict(Opcodes.INVOKESTATIC, "b/Owner", "run", "()V", false, false,
        new ConflictTarget("a/Caller", "b/Owner", "b/Owner", "()V", "()V"));

    assertEquals("[invoke b/Owner.run()V]", seen.toString());
  }
}
