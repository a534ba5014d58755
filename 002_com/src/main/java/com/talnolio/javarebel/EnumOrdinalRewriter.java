/*
 * Rewrites method bytecode so that enum ordinals seen by a switch map are shifted by one. Every
 * ordinal() call gets +1 appended. The int array is resized only when the sequence values(), then
 * an array length (ARRAYLENGTH or the forwarder's arrayLength), then NEWARRAY T_INT occurs,
 * tracked by two flags. Each values() call also emits a registration of the visited class, the
 * values() owner and the map field name.
 */
package com.talnolio.javarebel;

/**
 * Shifts enum ordinals by one and enlarges the switch map array by one slot,
 * filling slot 0 with -1.
 */
public class EnumOrdinalRewriter extends ReturnOpcodeAdapter {

  private final String mapFieldName;
  private final String enumClassName;
  private boolean valuesCalled = false;
  private boolean arrayLengthSeen = false;

  public EnumOrdinalRewriter(MethodVisitor super_, String mapFieldName, ExtendedClassVisitor visitor) {
    super(super_);
    this.mapFieldName = mapFieldName;
    this.enumClassName = visitor.getClassName();
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    // NEWARRAY T_INT sized by values().length
    boolean insertNull = valuesCalled && arrayLengthSeen && opcode == Opcodes.NEWARRAY && operand == Opcodes.T_INT;
    if (insertNull) {
      // ICONST_1, IADD
      super.visitInsn(Opcodes.ICONST_1);
      super.visitInsn(Opcodes.IADD);
    }

    super.visitIntInsn(opcode, operand);

    if (insertNull) {
      // DUP, ICONST_0, ICONST_M1, IASTORE
      super.visitInsn(Opcodes.DUP);
      super.visitInsn(Opcodes.ICONST_0);
      super.visitInsn(Opcodes.ICONST_M1);
      super.visitInsn(Opcodes.IASTORE);
      valuesCalled = false;
      arrayLengthSeen = false;
    }
  }

  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);

    if (valuesCalled) {
      if (opcode == Opcodes.ARRAYLENGTH) {
        arrayLengthSeen = true;
      }
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String type, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, type, name, desc, itf);

    if (name.equals("ordinal") && desc.equals("()I")) {
      // ICONST_1, IADD
      super.visitInsn(Opcodes.ICONST_1);
      super.visitInsn(Opcodes.IADD);
    } else if (name.equals("values") && desc.startsWith("()[")) {
      super.visitLdcInsn(TypeDescriptor.getObjectType(enumClassName));
      super.visitLdcInsn(TypeDescriptor.getObjectType(type));
      super.visitLdcInsn(mapFieldName);
      ClinitForwarding.emitRegisterSwitchClass(this);
      valuesCalled = true;
    } else if (valuesCalled && name.equals("arrayLength") && type.equals(ClassSetHolder.ARRAY_FORWARDER_NAME)) {
      arrayLengthSeen = true;
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The three extra slots cover the most this visitor pushes at once: three LDC constants, or
    // DUP followed by two constants.
    super.visitMaxs(maxStack + 3, maxLocals);
  }
}
