/*
 * Appends each visited bytecode instruction, as its opcode followed by its operands, to a
 * StringBuilder shared with SignatureCollector, then forwards the call to the wrapped visitor.
 * This makes method bodies count toward the class's MD5 fingerprint. Type names and descriptors
 * pass through normalizeAnonymousNames first. Calls to access$ methods are hashed under the
 * accessor's resolved name when VersionRemapper can find the owner's definition.
 */
package com.talnolio.javarebel;

class SignatureMethodVisitor extends ExitInsnAdapter {
  protected final StringBuilder buffer;
  private final VersionRemapper classPath;

  SignatureMethodVisitor(CodeEmitter mv, StringBuilder buffer, VersionRemapper classPath) {
    super(mv);
    this.buffer = buffer;
    this.classPath = classPath;
  }

  public String getSignature() {
    return ClassBytesHelper.md5Hex(buffer);
  }

  @Override
  public void visitFieldInsn(int op, String owner, String name, String desc) {
    // Field names are appended as they are; only the owner and descriptor are normalised.
    buffer.append(op).append(ClassBytesHelper.normalizeAnonymousNames(owner)).append(name).append(ClassBytesHelper.normalizeAnonymousNames(desc));
    super.visitFieldInsn(op, owner, name, desc);
  }
  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean iface) {
    String m = name;
    // synthetic accessors are hashed by their resolved name
    if (name.startsWith("access$") && classPath != null) {
      String mapped = classPath.mapClassName(owner);
      ClassDescriptor cd = classPath.getClassResolver().getDefinition(mapped);
      if (cd != null) {
        MethodInfo2 omi = cd.getMethods().getMethod(name, desc);
        if (omi != null && omi.getResolvedName() != null) {
          m = omi.getResolvedName();
        }
      }
    }
    buffer.append(opcode).append(ClassBytesHelper.normalizeAnonymousNames(owner)).append(m).append(ClassBytesHelper.normalizeAnonymousNames(desc));
    super.visitMethodInsn(opcode, owner, name, desc, iface);
  }
  @Override
  public void visitIincInsn(int var, int increment) {
    // 132 is the iinc opcode, so var 1 with increment -1 appends 1321-1.
    buffer.append(132).append(var).append(increment);
    super.visitIincInsn(var, increment);
  }
  @Override
  public void visitInsn(int op) {
    buffer.append(op);
    super.visitInsn(op);
  }
  @Override
  public void visitVarInsn(int op, int var) {
    buffer.append(op).append(var);
    super.visitVarInsn(op, var);
  }
  @Override
  public void visitIntInsn(int op, int i) {
    buffer.append(op).append(i);
    super.visitIntInsn(op, i);
  }
  @Override
  public void visitJumpInsn(int op, Label label) {
    // Only the opcode is hashed, not the target label.
    buffer.append(op);
    super.visitJumpInsn(op, label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    buffer.append(18).append(ClassBytesHelper.normalizeAnonymousNames(String.valueOf(cst)));     // LDC=18
    super.visitLdcInsn(cst);
  }
  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    buffer.append(171);   // LOOKUPSWITCH=171
    // Keys are hashed in order, but the default and case labels are not.
    for (int key : keys) {
      buffer.append(key);
    }
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }
  @Override
  public void visitMultiANewArrayInsn(String desc, int dimensions) {
    buffer.append(197).append(ClassBytesHelper.normalizeAnonymousNames(desc)).append(dimensions);  // MULTIANEWARRAY=197
    super.visitMultiANewArrayInsn(desc, dimensions);
  }
  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    // Only the bounds are hashed; the labels are not.
    buffer.append(170).append(min).append(max); // TABLESWITCH=170
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }
  @Override
  public void visitTypeInsn(int op, String desc) {
    buffer.append(op).append(ClassBytesHelper.normalizeAnonymousNames(desc));
    super.visitTypeInsn(op, desc);
  }
  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // The bootstrap handle and its arguments are not hashed.
    buffer.append(186).append(ClassBytesHelper.normalizeAnonymousNames(name)).append(ClassBytesHelper.normalizeAnonymousNames(desc)); // INVOKEDYNAMIC=186
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }
}
