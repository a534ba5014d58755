package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class CallSiteRegistry extends AnnotationInfo2 {
  /**
   * Appends an entry under target, creating its list on first use. The returned builder writes
   * into that stored entry, so values added later are visible through annotations.
   */
  public AnnotationBuilder register(Object target, String annotationClassName, int type, String desc) {
    AnnotationEntry annotation = new AnnotationEntry(TypeDescriptor.ofName(annotationClassName).getInternalName(), type, desc);
    List<AnnotationEntry> list = annotations.get(target);
    if (list == null) {
      list = new ArrayList<AnnotationEntry>();
      annotations.put(target, list);
    }
    list.add(annotation);
    return new AnnotationBuilder(annotation);
  }
}
