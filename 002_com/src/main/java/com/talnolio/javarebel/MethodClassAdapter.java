/*
 * Rewrites a method reflection class. Field visits come before method visits, so the two flags set
 * in visitField are known when visitMethod picks at most one rewriter per method by name. Whether
 * modifiers is final decides the handling of copy and getModifiers, while invoke,
 * acquireMethodAccessor and equals are always wrapped. At visitEnd it adds the _jr$rebm slot with
 * root-aware accessors, a raw modifiers getter and a cached method accessor getter. It skips all
 * of this when the class already has _jr$rebm.
 */
package com.talnolio.javarebel;

public class MethodClassAdapter extends ReflectionAccessClassAdapter {

  /**
   * Set when a j9Method field is seen. The modifier rewriters then pass an empty byte array
   * instead of reading annotations.
   */
  boolean hasJ9Method = false;
  /**
   * True only for a final modifiers field. In that case the computed value is cached in _jr$om by
   * ModifiersCopyRewriter; otherwise GetModifiersRewriter writes it back into modifiers itself.
   */
  private boolean hasModifiers = false;
  /**
   * Descriptor of acquireMethodAccessor as seen in visitMethod. The generated
   * _jr$getMethodAccessor uses it to call that method.
   */
  private String acquireDescriptor;

  public MethodClassAdapter(String name, ClassVisitor cv, TypeCache tc) {
    super(name, cv, tc);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if ("j9Method".equals(name)) {
      hasJ9Method = true;
    } else if ("modifiers".equals(name) && AccessFlags.isFinal(access)) {
      hasModifiers = true;
    }

    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // The chain is ordered, so a method that matches an earlier test never gets a later rewriter.
    // For example, copy with a non-final modifiers field skips the first test, goes on to the
    // remaining name tests and matches none of them.
    if (hasModifiers && name.equals("copy")) mv = new ModifiersCopyRewriter(this, mv);
    else if (name.equals("invoke")) mv = new MethodAccessorInvokeRewriter(this, mv);
    else if (name.equals("acquireMethodAccessor")) {
      acquireDescriptor = desc;
      mv = new MethodAccessorFactoryRewriter(this, mv);
    } else if (!hasModifiers && name.equals("getModifiers")) mv = new GetModifiersRewriter(this, mv);
    else if (name.equals("equals")) mv = new EqualsRewriter(this, mv);
    return mv;
  }

  @Override
  public void visitEnd() {
    // On a retransform these members already exist, so only the class end is passed on.
    if (isJaveleonMember("_jr$rebm")) {
      super.visitEnd();
      Logger2.getLogger("BootBuild").info("Skip adding rebel fields on retransform of {}", getClassName());
    } else {
      super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC, "_jr$rebm", "I", null, null).visitEnd();

      // Cache slot for the marked modifiers; the code emitted by ModifiersCopyRewriter fills it
      // and reads it.
      if (hasModifiers) {
        super.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "_jr$om", "I", null, null).visitEnd();
      }

      MethodVisitor getRebm = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$gRebm", "()I", null, null);
      Label has_root = new Label();
      getRebm.visitCode();
      // Uses the same root selection as the field reflection variant: the top of the stack ends as
      // root when root is non-null, and as this otherwise.
      getRebm.visitVarInsn(Opcodes.ALOAD, 0);
      getRebm.visitInsn(Opcodes.DUP);
      getRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "root", ClassSetHolder.METHOD_DESC);
      getRebm.visitJumpInsn(Opcodes.IFNULL, has_root);
      getRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "root", ClassSetHolder.METHOD_DESC);
      getRebm.visitLabel(has_root);
      getRebm.visitFrame(Opcodes.F_NEW, 1, new String[]{ClassSetHolder.METHOD_NAME}, 1,
        new String[]{ClassSetHolder.METHOD_NAME});
      getRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "_jr$rebm", "I");
      getRebm.visitInsn(Opcodes.IRETURN);
      getRebm.visitMaxs(2, 1);
      getRebm.visitEnd();

      MethodVisitor setRebm = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$sRebm", "(I)V", null, null);
      Label has_root_s = new Label();
      setRebm.visitCode();
      setRebm.visitVarInsn(Opcodes.ALOAD, 0);
      setRebm.visitInsn(Opcodes.DUP);
      setRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "root", ClassSetHolder.METHOD_DESC);
      setRebm.visitJumpInsn(Opcodes.IFNULL, has_root_s);
      setRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "root", ClassSetHolder.METHOD_DESC);
      setRebm.visitLabel(has_root_s);
      setRebm.visitFrame(Opcodes.F_NEW, 2, new String[]{ClassSetHolder.METHOD_NAME, "I"}, 1,
        new String[]{ClassSetHolder.METHOD_NAME});
      setRebm.visitVarInsn(Opcodes.ILOAD, 1);
      setRebm.visitFieldInsn(Opcodes.PUTFIELD, ClassSetHolder.METHOD_NAME, "_jr$rebm", "I");
      setRebm.visitInsn(Opcodes.RETURN);
      setRebm.visitMaxs(2, 2);
      setRebm.visitEnd();

      MethodVisitor getModifiers = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$gRm", "()I", null, null);
      getModifiers.visitCode();
      // Returns the stored field as it is, including the 0x40000000 marker bit if
      // GetModifiersRewriter has set it.
      getModifiers.visitVarInsn(Opcodes.ALOAD, 0);
      getModifiers.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "modifiers", "I");
      getModifiers.visitInsn(Opcodes.IRETURN);
      getModifiers.visitMaxs(1, 1);
      getModifiers.visitEnd();

      MethodVisitor getAccessor = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$getMethodAccessor", "()" + ClassSetHolder.METHOD_ACCESSOR_DESC, null, null);
      Label acquire = new Label();
      getAccessor.visitCode();
      // The cached accessor goes into local 1. When it is null, acquireMethodAccessor is called
      // with the recorded descriptor. After a ()V form, methodAccessor is read again because the
      // call returns nothing.
      getAccessor.visitVarInsn(Opcodes.ALOAD, 0);
      getAccessor.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "methodAccessor", ClassSetHolder.METHOD_ACCESSOR_DESC);
      getAccessor.visitVarInsn(Opcodes.ASTORE, 1);
      getAccessor.visitVarInsn(Opcodes.ALOAD, 1);
      getAccessor.visitJumpInsn(Opcodes.IFNONNULL, acquire);
      getAccessor.visitVarInsn(Opcodes.ALOAD, 0);
      getAccessor.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.METHOD_NAME, "acquireMethodAccessor", acquireDescriptor, false);
      if ("()V".equals(acquireDescriptor)) {
        getAccessor.visitVarInsn(Opcodes.ALOAD, 0);
        getAccessor.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "methodAccessor", ClassSetHolder.METHOD_ACCESSOR_DESC);
      }
      getAccessor.visitVarInsn(Opcodes.ASTORE, 1);
      getAccessor.visitLabel(acquire);
      getAccessor.visitFrame(Opcodes.F_NEW, 2, new Object[]{
              "java/lang/reflect/Method",
              ClassSetHolder.METHOD_ACCESSOR_NAME
      }, 0, new Object[0]);
      getAccessor.visitVarInsn(Opcodes.ALOAD, 1);
      getAccessor.visitInsn(Opcodes.ARETURN);
      getAccessor.visitMaxs(2, 2);
      getAccessor.visitEnd();

      super.visitEnd();
    }
  }
}
