package com.talnolio.javarebel;

class FieldReflectorMethodVisitor
  extends InstructionHookAdapter
{
  final FieldReflectorClassVisitor owner;

  FieldReflectorMethodVisitor(FieldReflectorClassVisitor owner, MethodVisitor next) {
    super(next);
    this.owner = owner;
  }

  @Override
  protected void afterVisitCode() {
    // replace the first argument with its migrated form before the method body runs
    visitVarInsn(25, 1);
    // ICONST_1 passes true. ASTORE 1 then overwrites local 1 with the result.
    visitInsn(4);
    FieldAccessEmitter.emitForceStateMigrate(this.mv);
    visitVarInsn(58, 1);
  }
}
