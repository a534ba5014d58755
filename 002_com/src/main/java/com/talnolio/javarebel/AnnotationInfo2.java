package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The annotations of one class version, keyed by the annotated target. Each entry's type tells
 * whether it annotates the class, a field or a method; ClassChangeFactory compares the three
 * groups of two versions to see whether annotations changed.
 */
public class AnnotationInfo2 {
  public static final int CLASS = 0;
  public static final int FIELD = 1;
  public static final int METHOD = 2;

  protected final Map<Object, List<AnnotationData>> annotations = new LinkedHashMap<Object, List<AnnotationData>>();

  public AnnotationInfo2() {
  }

  /** Copies the lists, so later registrations in other do not show here. */
  public AnnotationInfo2(AnnotationInfo2 other) {
    for (Map.Entry<Object, List<AnnotationData>> e : other.annotations.entrySet()) {
      annotations.put(e.getKey(), new ArrayList<AnnotationData>(e.getValue()));
    }
  }

  public boolean isEmpty() {
    return annotations.isEmpty();
  }

  public Map<Object, List<AnnotationData>> getClassAnnotations() {
    return select(CLASS);
  }

  public Map<Object, List<AnnotationData>> getFieldAnnotations() {
    return select(FIELD);
  }

  public Map<Object, List<AnnotationData>> getMethodAnnotations() {
    return select(METHOD);
  }

  private Map<Object, List<AnnotationData>> select(int type) {
    Map<Object, List<AnnotationData>> result = new LinkedHashMap<Object, List<AnnotationData>>();
    for (Map.Entry<Object, List<AnnotationData>> e : annotations.entrySet()) {
      for (AnnotationData a : e.getValue()) {
        if (a.type == type) {
          List<AnnotationData> list = result.get(e.getKey());
          if (list == null) {
            list = new ArrayList<AnnotationData>();
            result.put(e.getKey(), list);
          }
          list.add(a);
        }
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AnnotationInfo2 && annotations.equals(((AnnotationInfo2) o).annotations);
  }

  @Override
  public int hashCode() {
    return annotations.hashCode();
  }
}
