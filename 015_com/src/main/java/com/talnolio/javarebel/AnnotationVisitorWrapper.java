/*
 * Mirrors annotation events into an AnnotationInfoRecorder and passes each one on to the wrapped
 * visitor. The public constructors get the top-level recorder from the owner's
 * annotations().record call. Nested annotations and arrays ask the current recorder for a child
 * recorder and wrap the delegate's nested visitor with it, so the recorded structure follows the
 * annotation's nesting.
 */
package com.talnolio.javarebel;

public final class AnnotationVisitorWrapper extends AnnotationVisitorBase {

  private final AnnotationInfoRecorder visitor;

  public AnnotationVisitorWrapper(AnnotationVisitor annotation, ClassInfoBuilder owner, Object obj, String desc) {
    // Plain annotations are recorded with -1 in the int argument and no type path.
    this(annotation, owner.annotations().record(obj, desc, -1, null));
  }

  public AnnotationVisitorWrapper(AnnotationVisitor annotation, ClassInfoBuilder owner, Object obj, String desc, int paramCount, Object typePath) {
    // A null type path is recorded as null instead of being turned into text.
    this(annotation, owner.annotations().record(obj, desc, paramCount, typePath != null ? typePath.toString() : null));
  }

  public AnnotationVisitorWrapper(AnnotationVisitor annotation, ClassInfoBuilder owner, Object obj, String desc, int paramCount) {
    this(annotation, owner.annotations().record(obj, desc, paramCount, null));
  }

  private AnnotationVisitorWrapper(AnnotationVisitor annotation, AnnotationInfoRecorder visitor) {
    // 589824 = ASM9 API level
    super(589824, annotation);
    this.visitor = visitor;
  }

  @Override
  public void visit(String name, Object value) {
    visitor.value(name, value);
    super.visit(name, value);
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    visitor.enumValue(name, desc, value);
    super.visitEnum(name, desc, value);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    AnnotationInfoRecorder v2 = visitor.annotation(name, desc);
    return new AnnotationVisitorWrapper(super.visitAnnotation(name, desc), v2);
  }

  @Override
  public AnnotationVisitor visitArray(String desc) {
    AnnotationInfoRecorder v2 = visitor.array(desc);
    return new AnnotationVisitorWrapper(super.visitArray(desc), v2);
  }
}
