package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class AnnotationValueCollector extends cqq {

  private final AnnotationInfo annotation;

  public AnnotationValueCollector(cqq av, AnnotationInfo annotation) {
    super(589824, av);
    this.annotation = annotation;
  }

  @Override
  public void a(String name, Object value) {
    // Delegates first, then records the same value object under its member name.
    super.a(name, value);
    annotation.values.put(name, value);
  }

  @Override
  public void a(String name, String desc, String value) {
    super.a(name, desc, value);
    // Enum constants are kept as text of the form TypeName.CONSTANT.
    annotation.values.put(name, cry.a(desc).a_7() + '.' + value);
  }

  @Override
  public cqq a(String name) {
    // The empty list is stored before any element is visited; the array collector fills it in
    // place.
    List<Object> array = new ArrayList<Object>();
    annotation.values.put(name, array);
    return new AnnotationArrayCollector(super.a(name), array);
  }

  @Override
  public cqq a(String name, String desc) {
    List<Object> array = new ArrayList<Object>();
    annotation.values.put(name, array);
    return new AnnotationArrayCollector(super.a(name, desc), array);
  }

}
