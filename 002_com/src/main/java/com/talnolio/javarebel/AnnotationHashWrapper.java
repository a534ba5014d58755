package com.talnolio.javarebel;

import java.util.Arrays;

/**
 * Writes each annotation value into the shared HashBuilder before passing the call on. Nested
 * annotations and arrays are wrapped too, so values at any depth reach the same hash.
 */
class AnnotationHashWrapper extends AnnotationVisitorBase {

  private final HashBuilder hasher;

  AnnotationHashWrapper(AnnotationVisitor av, HashBuilder hasher) {
    super(Opcodes.ASM9, av);
    this.hasher = hasher;
  }

  @Override
  public void visit(String name, Object value) {
    // Values are hashed through toString (arrays by their elements), like the constants of HashingMethodVisitor.
    hasher.writeStrings(name, valueString(value));
    super.visit(name, value);
  }

  private static String valueString(Object value) {
    if (value != null && value.getClass().isArray()) {
      String s = Arrays.deepToString(new Object[] {value});
      return s.substring(1, s.length() - 1);
    }
    return value == null ? null : value.toString();
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    hasher.writeStrings(name, desc, value);
    super.visitEnum(name, desc, value);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    hasher.writeStrings(name, desc);
    return new AnnotationHashWrapper(super.visitAnnotation(name, desc), hasher);
  }

  @Override
  public AnnotationVisitor visitArray(String name) {
    hasher.writeString(name);
    return new AnnotationHashWrapper(super.visitArray(name), hasher);
  }
}
