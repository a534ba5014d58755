/*
 * Visitor that passes all events through and adds the GriffinBoot marker attribute at the end of
 * the class.
 */
package com.talnolio.javarebel;

class InstrumentationClassAdapter extends ClassAdapter {

  private boolean isInterface = false;
  /**
   * Set by the first method or field visited.
   */
  private boolean hasMethodCall = false;

  public InstrumentationClassAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    // 512 is the interface access flag
    isInterface = AccessFlags.hasFlag(access, 512);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(
      int access,
      String name,
      String desc,
      String signature,
      String[] exceptions) {
    hasMethodCall = true;
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  @Override
  public FieldVisitor visitField(
      int access,
      String name,
      String desc,
      String signature,
      Object value) {
    hasMethodCall = true;
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public void visitEnd() {
    // Only an interface with no methods and no fields is left unmarked. An empty marker interface
    // gets no attribute, while any class, even an empty one, does.
    if (hasMethodCall || !isInterface) {
      visitAttribute(new BootMarkerAttribute(this, BootClassTransformer.MARKER_NAME));
    }
    super.visitEnd();
  }

}
