package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends array elements in visit order; member names are ignored for elements.
 */
class AnnotationArrayCollector extends cqq {

  private final List<Object> values;

  public AnnotationArrayCollector(cqq av, List<Object> array) {
    super(589824, av);
    this.values = array;
  }

  @Override
  public void a(String name, Object value) {
    super.a(name, value);
    values.add(value);
  }

  @Override
  public void a(String name, String desc, String value) {
    super.a(name, desc, value);
    values.add(cry.a(desc).a_7() + '.' + value);
  }

  @Override
  public cqq a(String name) {
    List<Object> array = new ArrayList<Object>();
    // A nested array becomes a list inside this list.
    values.add(array);
    return new AnnotationArrayCollector(super.a(name), array);
  }

  @Override
  public cqq a(String name, String desc) {
    // Annotations inside an array are stored as AnnotationInfo elements.
    return ClassDescriptionVisitor.addAnnotation(desc, values, super.a(name, desc));
  }

}
