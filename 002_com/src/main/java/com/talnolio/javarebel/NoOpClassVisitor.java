/*
 * A class visitor with no delegate that hands out do-nothing visitors. Annotation and
 * type-annotation visits get the single shared noOpVisitor. Each field or method visit gets a new
 * no-op visitor that reuses that same annotation visitor through its owner.
 */
package com.talnolio.javarebel;

final class NoOpClassVisitor extends DelegatingClassVisitor {

  AnnotationVisitor noOpVisitor;

  public NoOpClassVisitor() {
    super(null);
    noOpVisitor = new NoOpSubVisitor(this, api);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return noOpVisitor;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    return new NoOpFieldVisitor(this, api);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                            String[] exceptions) {
    return new NoOpMethodVisitor(this, api);
  }
}
