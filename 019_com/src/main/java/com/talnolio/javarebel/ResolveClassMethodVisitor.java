package com.talnolio.javarebel;

class ResolveClassMethodVisitor
  extends InstructionHookAdapter
{
  final ResolveClassClassVisitor owner;

  ResolveClassMethodVisitor(ResolveClassClassVisitor owner, MethodVisitor next) {
    super(next);
    this.owner = owner;
  }

  @Override
  protected void onExitInsn(int opcode) {
    
    // on ARETURN, pass the resolved class through the reload helper
    if (opcode == 176) {

      // Emitted before the return instruction, while the returned class is still on the stack.
      ReloadHelperCalls.emitGetCurrentClass(this);
    }
    
    super.onExitInsn(opcode);
  }
}
