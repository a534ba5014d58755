/*
 * Appends a text record of each instruction in a method body to a StringBuilder shared with its
 * creator, then forwards the instruction unchanged. SignatureBuilderVisitor passes in its own
 * builder, so method bodies become part of the class signature it hashes. Names and descriptors go
 * through NameNormalizer.normalizeName, so numbered nested-class suffixes don't change the record.
 * Instructions whose opcode isn't passed in are marked with a fixed number instead.
 */
package com.talnolio.javarebel;

class MethodBodyRecorder
  extends ReturnOpcodeAdapter{

  protected final StringBuilder bodyBuilder;
  private final ClassRemapper classCache;

  MethodBodyRecorder(MethodVisitor delegate,StringBuilder signatureBuilder,ClassRemapper cache){
    super(delegate);
    this.bodyBuilder = signatureBuilder;
    this.classCache = cache;
  }

  /**
   * Hashes the whole shared builder, which holds everything appended to it and not only this
   * method's instructions.
   */
  public String getRecordedBody(){
    return NameNormalizer.hashSignature(bodyBuilder);
  }

  @Override
  public void visitFieldInsn(int opcode, String type, String name, String desc){
    bodyBuilder.append(opcode).append(NameNormalizer.normalizeName(type)).append(name)
      .append(NameNormalizer.normalizeName(desc));
    super.visitFieldInsn(opcode, type, name, desc);
  }

  @Override
  public void visitMethodInsn(int opcode, String type, String name, String desc, boolean itf) {
    String realName = name;
    // synthetic accessor calls are recorded under the name stored for the accessor, if known
    if ((name.startsWith("access$")) && (classCache != null)) {
      String nameAfterClean = classCache.map(type);
      ClassChange change = classCache.getLoaderInfo().getClassInfo(nameAfterClean);
      if (change != null) {
        ResolvedMethod methodInfo = change.getMethods().findMember(name, desc);
        if ((methodInfo != null) && (methodInfo.getSignature() != null)) {
          realName = methodInfo.getSignature();
        }
      }
    }

    bodyBuilder.append(opcode).append(NameNormalizer.normalizeName(type)).append(realName)
      .append(NameNormalizer.normalizeName(desc));
    super.visitMethodInsn(opcode, type, name, desc, itf);
  }

  @Override
  public void visitIincInsn(int var, int increment){
    bodyBuilder.append(132).append(var).append(increment);
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode){
    bodyBuilder.append(opcode);
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int var){
    bodyBuilder.append(opcode).append(var);
    super.visitIntInsn(opcode, var);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    // Only the opcode is recorded, not the target label, so moving a jump target alone leaves the
    // record unchanged.
    bodyBuilder.append(opcode);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object object) {
    // The constant is recorded as its String.valueOf text after normalization, so "Foo$2" is
    // recorded as "Foo#X".
    bodyBuilder.append(18).append(NameNormalizer.normalizeName(String.valueOf(object)));
    super.visitLdcInsn(object);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    // Keys are appended with no separators, and the labels are not recorded.
    bodyBuilder.append(171);
    for (int key : keys) {
      bodyBuilder.append(key);
    }
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int x) {
    bodyBuilder.append(197).append(NameNormalizer.normalizeName(desc)).append(x);
    super.visitMultiANewArrayInsn(desc, x);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    // Only the range bounds are recorded; the labels are not.
    bodyBuilder.append(170).append(min).append(max);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int code, String type) {
    bodyBuilder.append(code).append(NameNormalizer.normalizeName(type));
    super.visitTypeInsn(code, type);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    bodyBuilder.append(opcode).append(var);
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
    bodyBuilder.append(186).append(NameNormalizer.normalizeName(name))
       .append(NameNormalizer.normalizeName(desc));
    // Bootstrap arguments are appended through their toString text; the bootstrap handle itself
    // isn't recorded.
    if (bootstrapMethodArguments != null) {
      for (Object bma : bootstrapMethodArguments) {
        bodyBuilder.append(bma);
      }
    }
    super.visitInvokeDynamicInsn(name, desc, bootstrapMethodHandle, bootstrapMethodArguments);
  }

}
