/*
 * Replaces the source attribute's debug string with the BOOT_NAME marker while keeping the source
 * file name. The attribute is held back until visitEnd, because only then is it known whether any
 * field or method was seen.
 */
package com.talnolio.javarebel;

/**
 * Writes the bootstrap source marker, except on interfaces that declare no members.
 */
class BootstrapMarkerStripper extends ApiClassVisitor {
  private boolean isInterface = false;
  private boolean sawMember   = false;
  private String  className;

  public BootstrapMarkerStripper(ClassVisitor writer) {
    super(writer);
  }

  @Override
  public void visit(int version, int type, String name, String signature, String superclass, String[] interfaces) {
    // 512 is ACC_INTERFACE
    isInterface = AccessFlags.hasFlag(type, 512);
    super.visit(version, type, name, signature, superclass, interfaces);
  }

  @Override
  public void visitSource(String source, String debug) {
    // The call is not forwarded, so the original debug value is dropped and only the source name
    // survives for visitEnd.
    this.className = source;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    sawMember = true;
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    sawMember = true;
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public void visitEnd() {
    // An interface with no fields or methods gets no source attribute at all, so isBootstrapped
    // later reports false for it.
    if (sawMember || !isInterface) {
      super.visitSource(className, BytecodeTransformer.BOOT_NAME);
    }
    super.visitEnd();
  }

}
