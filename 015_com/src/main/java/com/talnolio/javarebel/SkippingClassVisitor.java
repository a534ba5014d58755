/*
 * Ends a visitor chain. Class annotations go to one shared noOpVisitor, and each field and method
 * gets a new skipping visitor tied to this instance. Every other callback falls to the
 * ClassVisitor defaults.
 */
package com.talnolio.javarebel;

final class SkippingClassVisitor extends ClassVisitor {

  AnnotationVisitor noOpVisitor = new SkippingAnnotationVisitor(this, 327680);

  public SkippingClassVisitor() {
    super(Opcodes.ASM5);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return this.noOpVisitor;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value)
  {
    return new SkippingFieldVisitor(this, 327680);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    return new SkippingMethodVisitor(this, 327680);
  }
}
