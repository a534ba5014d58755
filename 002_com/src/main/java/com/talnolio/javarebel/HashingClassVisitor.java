/*
 * Writes each field annotation's descriptor and visibility, and for type annotations also the type
 * reference and path, into the shared HashBuilder. It then wraps the downstream annotation visitor
 * so the annotation's values are hashed too.
 */
package com.talnolio.javarebel;

/**
 * Feeds a field's annotation data into the hasher before passing each event on.
 */
public class HashingClassVisitor extends FieldVisitor {
  private final HashBuilder hasher;

  public HashingClassVisitor(FieldVisitor fv, HashBuilder hasher) {
    super(Opcodes.ASM9, fv);
    this.hasher = hasher;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
    hasher.writeString(descriptor);
    hasher.writeBoolean(visible);
    // The wrapper is built around whatever the next visitor returns and uses the same hasher.
    return new AnnotationHashWrapper(super.visitAnnotation(descriptor, visible), hasher);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef,
                                               TypePath typePath,
                                               String descriptor,
                                               boolean visible) {
    hasher.writeInt(typeRef);
    hasher.writeStrings(
            typePath == null ? null : typePath.toString(),
            descriptor
    );
    hasher.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitTypeAnnotation(typeRef, typePath, descriptor, visible), hasher);
  }

  @Override
  public void visitAttribute(Attribute attribute) {
    // Attributes pass downstream without adding anything to the hash.
    super.visitAttribute(attribute);
  }
}
