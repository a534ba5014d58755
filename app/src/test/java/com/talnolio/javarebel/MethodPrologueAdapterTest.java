package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The adapters that rewrite a method's receiver or argument do so before the original body runs,
 * not after its last return, where the code would never run.
 */
public class MethodPrologueAdapterTest {

  /** Records the variable loads and stores it is shown, and the returns. */
  static class Recorder extends MethodVisitor {
    final List<String> insns = new ArrayList<>();

    Recorder() {
      super(Opcodes.ASM9);
    }

    @Override
    public void visitVarInsn(int opcode, int varIndex) {
      insns.add(opcode + " " + varIndex);
    }

    @Override
    public void visitInsn(int opcode) {
      insns.add(String.valueOf(opcode));
    }
  }

  /** Shows the adapter a body of one return and gives the first instruction written. */
  private static String first(MethodVisitor adapter, Recorder recorder) {
    adapter.visitCode();
    adapter.visitInsn(Opcodes.RETURN);
    adapter.visitMaxs(0, 2);
    return recorder.insns.get(0);
  }

  @Test
  public void cachedMembersAreFilteredBeforeTheBody() {
    Recorder r = new Recorder();
    assertEquals(Opcodes.ALOAD + " 1", first(new CacheMembersAdapter(null, r, "cacheMethods"), r));
  }

  @Test
  public void fieldStateIsMigratedBeforeTheBody() {
    Recorder r = new Recorder();
    assertEquals(Opcodes.ALOAD + " 1", first(new FieldValueAccessVisitor(null, r), r));
  }

  @Test
  public void originLoaderReplacesThisBeforeTheBody() {
    Recorder r = new Recorder();
    assertEquals(Opcodes.ALOAD + " 0", first(new FindLoadedClassAdapter(null, r), r));
  }

  @Test
  public void newInstanceEnsuresInitializationBeforeTheBody() {
    Recorder r = new Recorder();
    assertEquals(Opcodes.ALOAD + " 0", first(new NewInstanceAdapter(null, r), r));
  }
}
