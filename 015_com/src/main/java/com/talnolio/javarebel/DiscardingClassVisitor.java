/*
 * End of a visitor chain with no delegate: it returns do-nothing visitors for annotations, fields
 * and methods, so a walk ending here runs only for the side effects of the visitors before it.
 * Annotations share one visitor instance; each field and method gets a new one.
 */
package com.talnolio.javarebel;

final class DiscardingClassVisitor extends ClassAdapter {

  AnnotationVisitorInterface nullAnnotationVisitor = new NullAnnotationVisitor(this, api);

  public DiscardingClassVisitor() {
    super(null);
  }

  @Override
  public AnnotationVisitorInterface visitAnnotation(String desc, boolean visible) {
    return nullAnnotationVisitor;
  }

  @Override
  public AnnotationVisitorInterface visitTypeAnnotation(int typeRef, TypePathInterface typePath, String desc, boolean visible) {
    return nullAnnotationVisitor;
  }

  @Override
  public FieldVisitorInterface visitField(int access, String name, String desc, String signature, Object value) {
    return new NullFieldVisitor(this, api);
  }

  @Override

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return new NullMethodVisitor(this, api);
  }

}
