package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The handler that clears the bundle context is declared before the method's maximums, and ahead of
 * the method's own handler around the constructor call, so the JVM picks it first.
 */
public class ModuleBundleCtorAdapterTest {

  @Test
  public void theGuardIsDeclaredFirstAndBeforeTheMaximums() {
    final List<String> seen = new ArrayList<>();
    final Label ownStart = new Label();
    MethodVisitor out = new MethodVisitor(Opcodes.ASM9) {
      @Override
      public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        seen.add(start == ownStart ? "own" : "guard");
      }

      @Override
      public void visitMaxs(int maxStack, int maxLocals) {
        seen.add("maxs");
      }
    };
    Label ownEnd = new Label();
    MethodVisitor adapter = new ModuleBundleCtorAdapter(out);
    adapter.visitCode();
    // as in a try-with-resources around the constructor call
    adapter.visitTryCatchBlock(ownStart, ownEnd, ownEnd, "java/lang/Throwable");
    adapter.visitLabel(ownStart);
    adapter.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/PropertyResourceBundle", "<init>", "(Ljava/io/InputStream;)V", false);
    adapter.visitLabel(ownEnd);
    adapter.visitMaxs(0, 0);
    adapter.visitEnd();

    assertEquals(Arrays.asList("guard", "own", "maxs"), seen);
  }
}
