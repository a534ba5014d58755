package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rewriting the boolean isInterrupted call inside one method of the thread class leaves the call
 * hooks on for the methods visited after it.
 */
public class ThreadInterruptClassAdapterTest {

  @Test
  public void laterMethodsStillGetTheCallHooks() {
    ClassVisitor writer = new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9) {
        };
      }
    };
    ThreadInterruptClassAdapter adapter = new ThreadInterruptClassAdapter("java/lang/Thread", writer,
        new TypeCache(getClass().getClassLoader(), false, false));

    MethodVisitor isInterrupted = adapter.visitMethod(Opcodes.ACC_PUBLIC, "isInterrupted", "()Z", null, null);
    isInterrupted.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "isInterrupted", "(Z)Z", false);

    assertTrue(adapter.visitMethod(Opcodes.ACC_PUBLIC, "run", "()V", null, null) instanceof HookingMethodVisitor);
  }
}
