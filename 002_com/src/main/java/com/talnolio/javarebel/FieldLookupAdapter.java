package com.talnolio.javarebel;

/**
 * Hides the agent's own members from Class.getField(s)/getMethod(s)/getDeclaredFields/
 * getDeclaredMethods: a list lookup has its returned array filtered; a single lookup has each
 * member array that it obtains from the calls it makes filtered, before it searches that array.
 */
class FieldLookupAdapter extends ReturnOpcodeAdapter {
  private final boolean withFields;
  private final boolean singleResult;

  FieldLookupAdapter(MethodVisitor mw, boolean withFields, boolean singleResult) {
    super(mw);
    this.withFields = withFields;
    this.singleResult = singleResult;
  }

  private void emitFilter() {
    if (withFields) {
      MemberFilterForwarding.emitFilterFields(mv);
    } else {
      MemberFilterForwarding.emitFilterMethods(mv);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    String arrayDesc = "[" + (withFields ? ClassSetHolder.FIELD_DESC : ClassSetHolder.METHOD_DESC);
    if (singleResult && desc.endsWith(")" + arrayDesc)) {
      emitFilter();
    }
  }

  @Override
  protected void emitReturnOpcode(int opcode) {
    if (!singleResult && opcode == Opcodes.ARETURN) {
      emitFilter();
    }
    super.emitReturnOpcode(opcode);
  }
}
