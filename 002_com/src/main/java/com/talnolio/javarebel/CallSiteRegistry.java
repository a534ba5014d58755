/*
 * Records annotation entries in the inherited annotations map, keyed by the annotated target, and
 * returns an AnnotationBuilder over each new entry so the caller can fill in its values.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class CallSiteRegistry extends AnnotationInfo2 {
  public AnnotationBuilder register(Object target, String annotationClassName, int type, String desc) {
    // The class name goes through TypeDescriptor and is stored in internal form; type and desc are
    // kept as given.
    AnnotationData annotation = new AnnotationData(TypeDescriptor.getType(annotationClassName).getInternalName(), type, desc);
    List<AnnotationData> list = annotations.get(target);
    // The list is created on the first annotation for a target, and later ones are appended in
    // registration order.
    if (list == null) {
      list = new ArrayList<AnnotationData>();
      annotations.put(target, list);
    }
    list.add(annotation);
    return new AnnotationBuilder(annotation);
  }
}
