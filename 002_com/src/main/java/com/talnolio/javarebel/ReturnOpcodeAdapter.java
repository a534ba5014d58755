package com.talnolio.javarebel;

/** Adapter that provides a way to access the return opcode of a method. */
public class ReturnOpcodeAdapter extends DelegatingMethodVisitor {

  public ReturnOpcodeAdapter(MethodVisitor visitor) {
    super(visitor);
  }

  /**
   * This method provides access to the return opcode of a method and is called before ARETURN,
   * LRETURN, etc. and ATHROW. You can go ahead and emit additional instructions.
   */
  protected void emitReturnOpcode(int opcode) {}

  /** This method is called right after visitCode(). You can go ahead and emit additional instructions. */
  protected void onMethodStart() {}

  /** This method is called right before visitMaxs(). You can go ahead and emit additional instructions. */
  protected void onMethodEnd() {}

  @Override
  public void visitInsn(int opcode) {
    // The six typed returns and ATHROW are all exits, so hooks also run when the method leaves by
    // throwing.
    switch(opcode) {
      case Opcodes.IRETURN:
      case Opcodes.LRETURN:
      case Opcodes.FRETURN:
      case Opcodes.DRETURN:
      case Opcodes.ARETURN:
      case Opcodes.RETURN:
      case Opcodes.ATHROW:
        emitReturnOpcode(opcode);
      break;
    }
    
    // The hook runs before the exit instruction is forwarded, so anything it emits executes ahead
    // of the return or throw.
    super.visitInsn(opcode);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    // Runs after super.visitCode() so injected instructions land inside the code body.
    onMethodStart();
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Must come before super.visitMaxs(), after which no more instructions belong to this method.
    onMethodEnd();
    super.visitMaxs(maxStack, maxLocals);
  }

}
