package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The newBundle visitors declare the handler that clears the bundle context before the method's
 * maximums and ahead of the method's own handlers, and only when they wrapped a constructor call;
 * the older loadBundle visitor declares it at the start of the code.
 */
public class BundleMethodVisitorTest {

  private final List<String> seen = new ArrayList<>();
  private final Label ownStart = new Label();

  private final MethodVisitor out = new MethodVisitor(Opcodes.ASM9) {
    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
      seen.add(start == ownStart ? "own" : "guard");
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      seen.add("maxs");
    }
  };

  private List<String> run(MethodVisitor adapter, boolean withCall) {
    Label ownEnd = new Label();
    adapter.visitCode();
    adapter.visitTryCatchBlock(ownStart, ownEnd, ownEnd, null);
    adapter.visitLabel(ownStart);
    if (withCall) {
      adapter.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/PropertyResourceBundle", "<init>", "(Ljava/io/InputStream;)V", false);
    } else {
      adapter.visitInsn(Opcodes.NOP);
    }
    adapter.visitLabel(ownEnd);
    adapter.visitMaxs(0, 0);
    adapter.visitEnd();
    return seen;
  }

  @Test
  public void theGuardComesFirstAndBeforeTheMaximums() {
    assertEquals(Arrays.asList("guard", "own", "maxs"), run(new BundleMethodVisitor(out), true));
  }

  @Test
  public void noGuardWithoutTheConstructorCall() {
    assertEquals(Arrays.asList("own", "maxs"), run(new BundleMethodVisitor(out), false));
  }

  @Test
  public void theOlderVisitorDeclaresTheGuardTheSameWay() {
    assertEquals(Arrays.asList("guard", "own", "maxs"), run(new PropertyBundleInitLocaleAdapter(out), true));
  }

  @Test
  public void theOlderLoadBundleVisitorDeclaresTheGuardAtTheStart() {
    assertEquals(Arrays.asList("guard", "own", "maxs"), run(new PropertyBundleInitAdapter(out), true));
  }
}
