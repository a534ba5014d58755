package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One recorded annotation: the annotation's internal name (or "[]" for an array value), the kind
 * of element it annotates (see AnnotationInfo2; -1 for nested values), the annotated member's
 * descriptor, and its element values in the order they were added. Nested annotations and arrays
 * are stored as AnnotationData values.
 */
public class AnnotationData {
  public final String name;
  public final int type;
  public final String desc;
  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  public AnnotationData(String name, int type, String desc) {
    this.name = name;
    this.type = type;
    this.desc = desc;
  }

  public void put(String name, Object value) {
    values.put(name, value);
  }

  public Map<String, Object> getValues() {
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AnnotationData)) return false;
    AnnotationData other = (AnnotationData) o;
    return type == other.type && name.equals(other.name)
        && (desc == null ? other.desc == null : desc.equals(other.desc)) && values.equals(other.values);
  }

  @Override
  public int hashCode() {
    return (name.hashCode() * 31 + type) * 31 + values.hashCode();
  }

  @Override
  public String toString() {
    return name + values;
  }
}
