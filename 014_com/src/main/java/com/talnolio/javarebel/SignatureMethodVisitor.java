/*
 * Appends a short text form of each bytecode instruction to a StringBuilder shared with
 * SignatureCollector, then passes the call on unchanged to the wrapped visitor. Owner, type and
 * descriptor names go through normalizeInnerName. Calls to access$ methods are recorded under
 * their replacement name when the owner's registry has one.
 */
package com.talnolio.javarebel;

public class SignatureMethodVisitor extends ExitAwareMethodAdapter {

  protected final StringBuilder signatureBuilder;

  private final VersionedRemapper context;

  SignatureMethodVisitor(MethodVisitor mv, StringBuilder signatureBuilder, VersionedRemapper context) {
    super(mv);
    this.signatureBuilder = signatureBuilder;
    this.context = context;
  }

  /**
   * Hashes the whole shared builder, so the result covers all class text built so far, not just
   * this method.
   */
  public String getSignature() {
    return ClassInfoReader.md5Hex(signatureBuilder);
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    signatureBuilder
      .append(opcode)
      .append(ClassInfoReader.normalizeInnerName(owner))
      .append(name) // also field names are relevant
      .append(ClassInfoReader.normalizeInnerName(desc));
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    String methodname = name;
    // synthetic accessors are recorded under the name of the method they target
    if (methodname.startsWith("access$") && context != null) {
      // The owner is mapped through the VersionedRemapper before its LambdaRegistry is looked up.
      String effectiveOwner = context.mapType(owner);
      LambdaRegistry ownerInfo = context.getClassLoaderContext().getDescriptor(effectiveOwner);
      if (ownerInfo != null) {
        ChangeListener2 lm = ownerInfo.getClassInfo2().findMethod(name, desc);
        // Example: a call to access$000 whose registered method has replacement r is recorded as
        // r, so renumbering the accessor alone leaves the fingerprint unchanged. Without a
        // replacement the original name is kept, and the delegate always receives the original
        // name.
        if (lm != null && lm.getReplacement() != null) {
          methodname = lm.getReplacement();
        }
      }
    }
    signatureBuilder
      .append(opcode)
      .append(ClassInfoReader.normalizeInnerName(owner))
      .append(methodname)
      .append(ClassInfoReader.normalizeInnerName(desc));
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  public void visitIincInsn(int var,
          int increment) {
    // This callback has no opcode parameter, so a fixed value is appended to keep it apart from
    // other instructions that carry the same numbers.
    signatureBuilder
                    .append(132)
                    .append(var)
                    .append(increment);
    super.visitIincInsn(var, increment);
  }

  public void visitInsn(int opcode) {
    signatureBuilder
      .append(opcode);
    super.visitInsn(opcode);
  }

  public void visitIntInsn(int opcode,
          int item) {
    signatureBuilder
      .append(opcode)
      .append(item);
    super.visitIntInsn(opcode, item);
  }

  public void visitJumpInsn(int opcode,
          Label label) {
    // Only the opcode is appended, so moving a jump target alone does not change the fingerprint.
    signatureBuilder
      .append(opcode);
    super.visitJumpInsn(opcode, label);
  }

  public void visitLdcInsn(Object cst) {
    // Constants are appended as their String.valueOf text, normalized like names.
    signatureBuilder
      .append(18)
      .append(ClassInfoReader.normalizeInnerName(String.valueOf(cst)));
    super.visitLdcInsn(cst);
  }

  public void visitLookupSwitchInsn(Label dflt,
          int[] keys,
          Label[] labels) {
    signatureBuilder
      .append(171);
    // Keys are recorded, but the default and case labels are not.
    for (int key : keys) {
      signatureBuilder
        .append(key);
    }
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  public void visitMultiANewArrayInsn(String desc,
          int dims) {
    signatureBuilder
      .append(197)
      .append(ClassInfoReader.normalizeInnerName(desc))
      .append(dims);
    super.visitMultiANewArrayInsn(desc, dims);
  }

  public void visitTableSwitchInsn(int min,
          int max,
          Label dflt,
          Label... labels) {
    // Only the range bounds are recorded, not the targets.
    signatureBuilder
      .append(170)
      .append(min)
      .append(max);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  public void visitTypeInsn(int opcode,
          String desc) {
    signatureBuilder
      .append(opcode)
      .append(ClassInfoReader.normalizeInnerName(desc));
    super.visitTypeInsn(opcode, desc);
  }

  public void visitVarInsn(int opcode, int var) {
    signatureBuilder
      .append(opcode)
      .append(var);
    super.visitVarInsn(opcode, var);
  }

  public void visitInvokeDynamicInsn(String name,
          String desc,
          Handle bsm,
          Object... bsmArgs) {
    // Only the name and descriptor are appended; the bootstrap handle and its arguments are not.
    signatureBuilder
      .append(186)
      .append(ClassInfoReader.normalizeInnerName(name))
      .append(ClassInfoReader.normalizeInnerName(desc));
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }
}
