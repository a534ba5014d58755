package com.talnolio.javarebel;

/**
 * Adds values to one AnnotationData. Nested annotations and arrays get their own builder over a
 * child entry.
 */
public final class AnnotationBuilder {
  AnnotationData target;

  AnnotationBuilder(AnnotationData target) {
    this.target = target;
  }

  public void addValue(String name, Object value) {
    target.put(name, value);
  }

  public void addEnum(String name, String typeDesc, String value) {
    // An enum value is stored as one string: the type's internal name, a colon, then the constant
    // name.
    addValue(name, TypeDescriptor.getType(typeDesc).getInternalName() + ":" + value);
  }

  public AnnotationBuilder addAnnotation(String name, String typeDesc) {
    // Nested entries use type -1 and no descriptor; typeDesc is stored as given, unlike in
    // addEnum.
    AnnotationData entry = new AnnotationData(typeDesc, -1, null);
    addValue(name, entry);
    return new AnnotationBuilder(entry);
  }

  public AnnotationBuilder addArray(String name) {
    // An array is an entry named "[]" whose values are its elements.
    AnnotationData entry = new AnnotationData("[]", -1, null);
    addValue(name, entry);
    return new AnnotationBuilder(entry);
  }
}
