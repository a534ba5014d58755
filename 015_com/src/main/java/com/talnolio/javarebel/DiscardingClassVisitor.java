package com.talnolio.javarebel;

/**
 * Terminal visitor with no delegate. It returns no-op visitors for annotations, fields and
 * methods, so a walk can run without producing output.
 */
final class DiscardingClassVisitor extends ClassAdapter {

  FieldVisitorInterface nullFieldVisitor = new NullFieldVisitor(this, api);

  public DiscardingClassVisitor() {
    super(null);
  }

  @Override
  public FieldVisitorInterface visitAnnotation(String desc, boolean visible) {
    return nullFieldVisitor;
  }

  @Override
  public FieldVisitorInterface visitTypeAnnotation(int typeRef, TypePathInterface typePath, String desc, boolean visible) {
    return nullFieldVisitor;
  }

  @Override
  public AnnotationVisitorInterface visitField(int access, String name, String desc, String signature, Object value) {
    return new NullAnnotationVisitor(this, api);
  }

  @Override

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return new NullMethodVisitor(this, api);
  }

}
