package com.talnolio.javarebel;

/**
 * Used for _jr$$rebel_clinit, which holds the moved static initializer, and for the _jr$$iniF
 * method that re-runs static field initializers after a reload. The JVM allows a store to a
 * static final field only inside the class's own static initializer, so a
 * PUTSTATIC to one of this class's final fields is written as a reflective put by class and name
 * (the value boxed first when primitive), as the companion setters do. Every other instruction
 * passes through unchanged.
 */
class StaticFieldWriteRewriter extends MethodVisitor {
  private final ClassReloadVisitor classInfo;

  StaticFieldWriteRewriter(MethodVisitor mv, ClassReloadVisitor classInfo) {
    super(Opcodes.ASM9, mv);
    this.classInfo = classInfo;
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (opcode == Opcodes.PUTSTATIC && owner.equals(classInfo.getClassName())) {
      MemberInfo2 field = classInfo.getOwnerInfo().findMethod(name, desc);
      if (field != null && field.isFinal()) {
        if (field.isShortName()) {
          PrimitiveType.valueOf(desc).emitBox(mv);
        }
        mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
        mv.visitLdcInsn(name);
        StaticFieldEmitter.emitPutStatic(mv);
        return;
      }
    }
    super.visitFieldInsn(opcode, owner, name, desc);
  }
}
