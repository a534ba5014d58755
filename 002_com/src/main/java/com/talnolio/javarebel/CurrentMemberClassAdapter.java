/*
 * Adds to the visited class a private volatile field _jr$curMem and two public synthetic methods
 * over it, unless the field is already present. _jr$curMem() treats this as a Member and returns
 * it unchanged when its declaring class has _jr$isRel false. Otherwise it returns the cached
 * member, recomputing it first when the cache is null or the cached member's own declaring class
 * has _jr$isRel true. _jr$gCurMem() only reads the cache, falling back to this when it is null.
 * forwardingEnabled is set before the field and methods are emitted.
 */
package com.talnolio.javarebel;

public class CurrentMemberClassAdapter extends ReflectionAccessClassAdapter {

  final static String curMemFieldName = "_jr$curMem";
  final static String gCurMemFieldName = "_jr$gCurMem";
  
  public CurrentMemberClassAdapter(String className, ClassVisitor writer, TypeCache typeCache) {
    super(className, writer, typeCache);
  }

  @Override
  public void visitEnd() {
    forwardingEnabled = true;
    // When the field already exists, isJaveleonMember reports it and both methods are skipped as
    // well, so they are never added twice.
    if (!isJaveleonMember(curMemFieldName)) {
      // private volatile synthetic Member _jr$curMem;
      super.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_VOLATILE + Opcodes.ACC_SYNTHETIC, curMemFieldName, ClassSetHolder.MEMBER_DESC, null, null).visitEnd();
      addCurMemMethod();
      addGetCurMemMethod();
    } else {
      Logger2.getLogger("BootBuild").info("Skip adding rebel fields on retransform of {}", getClassName());
    }
    super.visitEnd();
  }

  /**
   * Example: declaring class has _jr$isRel true and the cache is null, so control runs l0 → l1;
   * the member computed by emitGetCurrentMember is stored and then returned at l2.
   */
  private void addCurMemMethod() {
    // add method _jr$curMem()Member
    Label l0, l1, l2;
    l0 = new Label();
    l1 = new Label();
    l2 = new Label();
    MethodVisitor mv = super.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, curMemFieldName, "()" + ClassSetHolder.MEMBER_DESC, null, null);
    mv.visitCode();
    
    // An emitPushed call with the receiver type comes before the first instruction and before each
    // of l0, l1 and l2. Any new jump target added here should follow the same pattern.
    FrameArgs.emitPushed(mv, ClassSetHolder.ACCESSIBLE_OBJECT_NAME);

    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.MEMBER_NAME);
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, ClassSetHolder.MEMBER_NAME, "getDeclaringClass", "()" + ClassSetHolder.CLASS_DESC, true);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
    // IFNE takes the l0 path only while the declaring class of this has _jr$isRel set; otherwise
    // this itself is returned as the Member.
    mv.visitJumpInsn(Opcodes.IFNE, l0);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.MEMBER_NAME);
    mv.visitInsn(Opcodes.ARETURN);
    
    FrameArgs.emitPushed(mv, ClassSetHolder.ACCESSIBLE_OBJECT_NAME);
    
    mv.visitLabel(l0);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.ACCESSIBLE_OBJECT_NAME, curMemFieldName, ClassSetHolder.MEMBER_DESC); // this.curMem == null
    mv.visitJumpInsn(Opcodes.IFNULL, l1);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.ACCESSIBLE_OBJECT_NAME, curMemFieldName, ClassSetHolder.MEMBER_DESC);   // this.curMem.getDeclaringClass().isRel() === false
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, ClassSetHolder.MEMBER_NAME, "getDeclaringClass", "()" + ClassSetHolder.CLASS_DESC, true);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
    // A cached member whose declaring class has _jr$isRel false is returned as is at l2; one whose
    // class has the flag set falls into l1 to be recomputed.
    mv.visitJumpInsn(Opcodes.IFEQ, l2);
    
    FrameArgs.emitPushed(mv, ClassSetHolder.ACCESSIBLE_OBJECT_NAME);
    
    mv.visitLabel(l1);
    // The first this is the PUTFIELD target; the second, cast to Member, is the input to
    // emitGetCurrentMember.
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.MEMBER_NAME);
    ReflectionEmitter.emitGetCurrentMember(mv);
    mv.visitFieldInsn(Opcodes.PUTFIELD, ClassSetHolder.ACCESSIBLE_OBJECT_NAME, curMemFieldName, ClassSetHolder.MEMBER_DESC);
    
    FrameArgs.emitPushed(mv, ClassSetHolder.ACCESSIBLE_OBJECT_NAME);
    
    mv.visitLabel(l2);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.ACCESSIBLE_OBJECT_NAME, curMemFieldName, ClassSetHolder.MEMBER_DESC);
    mv.visitInsn(Opcodes.ARETURN);

    // One local (this, since the method has no parameters) and up to three stack slots; these must
    // change with the emitted code.
    mv.visitMaxs(3, 1);
    mv.visitEnd();
  }

  /**
   * Unlike _jr$curMem(), this never computes or stores a member; it is a plain read with a
   * fallback to this.
   */
  public void addGetCurMemMethod() {
    Label l0;
    l0 = new Label();
    
    MethodVisitor mv = super.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, gCurMemFieldName, "()" + ClassSetHolder.MEMBER_DESC, null, null);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.ACCESSIBLE_OBJECT_NAME, curMemFieldName, ClassSetHolder.MEMBER_DESC);
    mv.visitInsn(Opcodes.DUP);
    mv.visitJumpInsn(Opcodes.IFNONNULL, l0);
    mv.visitInsn(Opcodes.POP);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.MEMBER_NAME);
    mv.visitInsn(Opcodes.ARETURN);
    
    mv.visitLabel(l0);
    // The frame at l0 records this as the only local and the non-null Member left by DUP as the
    // only stack entry, which ARETURN then returns.
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { ClassSetHolder.ACCESSIBLE_OBJECT_NAME }, 1, new Object[] { ClassSetHolder.MEMBER_NAME });
    mv.visitInsn(Opcodes.ARETURN);
    
    mv.visitMaxs(2, 1);
    mv.visitEnd();
  }
}
