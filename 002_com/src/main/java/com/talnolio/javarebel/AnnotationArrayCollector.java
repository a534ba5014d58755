/*
 * Fills a caller-supplied list with the elements of one annotation array value and passes each
 * event on to the wrapped visitor. Plain values are added as given, enum constants as text, nested
 * arrays as sublists filled by another collector, and nested annotations through
 * ClassDescriptionVisitor.addAnnotation.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class AnnotationArrayCollector extends AnnotationVisitorBase {

  /**
   * The parent has already stored this list in its own values before any element arrives, so it is
   * filled in place.
   */
  private final List<Object> values;

  public AnnotationArrayCollector(AnnotationVisitor av, List<Object> array) {
    super(Opcodes.ASM9, av);
    this.values = array;
  }

  @Override
  public void visit(String name, Object value) {
    super.visit(name, value);
    values.add(value);
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    super.visitEnum(name, desc, value);
    values.add(TypeDescriptor.getType(desc).getClassName() + '.' + value);
  }

  @Override
  public AnnotationVisitor visitArray(String name) {
    List<Object> array = new ArrayList<Object>();
    values.add(array);
    return new AnnotationArrayCollector(super.visitArray(name), array);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    return ClassDescriptionVisitor.addAnnotation(desc, values, super.visitAnnotation(name, desc));
  }

}
