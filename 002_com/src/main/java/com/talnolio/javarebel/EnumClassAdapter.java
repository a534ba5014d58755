/*
 * Instruments enum classes. Their (String, int) constructor is wrapped by EnumInitAdapter and each
 * valueOf by EnumValueOfAdapter. A synthetic int field _jr$FixOrdinal is added unless it already
 * exists. The static helper emitOrdinalAccess lets other emitters read that field in place of
 * Enum.ordinal.
 */
package com.talnolio.javarebel;

public class EnumClassAdapter extends MemberTrackingVisitor {
  private static String ordinalFieldName = "_jr$FixOrdinal";
  
  public EnumClassAdapter(String className, ClassVisitor writer, TypeCache typeCache) {
    super(className, writer, typeCache);
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);

    // Only a constructor whose descriptor is exactly (String, int) is wrapped; a constructor with
    // any further parameters keeps its body unchanged.
    if (name.equals("<init>") && desc.equals("(Ljava/lang/String;I)V")) {
      mw = new EnumInitAdapter(this, mw);
    } else if (name.equals("valueOf")) {
       mw = new EnumValueOfAdapter(this, mw);
    }
    return mw;
  }
  
  @Override
  public void visitEnd() {
    // The check keeps the field from being declared twice when isJaveleonMember already reports
    // it.
    if (!isJaveleonMember(ordinalFieldName)) {
      super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, ordinalFieldName, "I", null, null).visitEnd();
    }
    super.visitEnd();
  }
  
  /**
   * Handles only Enum.ordinal and returns false otherwise. It expects the enum on the stack and
   * reads _jr$FixOrdinal. If the value is non-zero, IRETURN returns it at once from the method
   * being built (field 3 → returns 3). If it is zero, execution falls through with the stack
   * emptied. The frame at normalEnum declares a single Enum local.
   */
  public static boolean emitOrdinalAccess(MethodVisitor mw, String owner, String name) {
    if (ClassSetHolder.ENUM_NAME.equals(owner) && "ordinal".equals(name)) {
      mw.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.ENUM_NAME, ordinalFieldName, "I");
      mw.visitInsn(Opcodes.DUP);
      Label normalEnum = new Label();
      mw.visitJumpInsn(Opcodes.IFEQ, normalEnum);
      
      mw.visitInsn(Opcodes.IRETURN);
      mw.visitLabel(normalEnum);
      mw.visitFrame(Opcodes.F_NEW, 1, new Object[] { ClassSetHolder.ENUM_NAME }, 1, new Object[] { Opcodes.INTEGER });
      mw.visitInsn(Opcodes.POP);
      
      return true;
    } else {
      return false;
    }
  }
}
