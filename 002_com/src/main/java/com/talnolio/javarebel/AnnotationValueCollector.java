/*
 * Records the members of one annotation into its AnnotationInfo while forwarding every event to
 * the wrapped visitor. Values are keyed by member name, so a repeated name overwrites the earlier
 * value.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class AnnotationValueCollector extends AnnotationVisitorBase {

  private final AnnotationInfo annotation;

  public AnnotationValueCollector(AnnotationVisitor av, AnnotationInfo annotation) {
    super(Opcodes.ASM9, av);
    this.annotation = annotation;
  }

  @Override
  public void visit(String name, Object value) {
    super.visit(name, value);
    annotation.values.put(name, value);
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    super.visitEnum(name, desc, value);
    // The enum value is stored as text: the enum type's class name, a dot, then the constant name.
    annotation.values.put(name, TypeDescriptor.getType(desc).getClassName() + '.' + value);
  }

  @Override
  public AnnotationVisitor visitArray(String name) {
    List<Object> array = new ArrayList<Object>();
    // The empty list goes into the map first, and the returned collector adds the elements to it
    // as they are visited.
    annotation.values.put(name, array);
    return new AnnotationArrayCollector(super.visitArray(name), array);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    // A nested annotation is kept as its own AnnotationInfo under the member name.
    AnnotationInfo nested = new AnnotationInfo(TypeDescriptor.getType(desc).getClassName());
    annotation.values.put(name, nested);
    return new AnnotationValueCollector(super.visitAnnotation(name, desc), nested);
  }

}
