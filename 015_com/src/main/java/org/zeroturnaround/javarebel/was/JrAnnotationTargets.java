package org.zeroturnaround.javarebel.was;

import java.util.Set;

/**
 * Implementers hold a index of annotated classes and to able to retrieve a list of annotated classes.
 */
public interface JrAnnotationTargets {
  /**
   * Returns list of classes that are annotated with given annotation name.
   *
   * @param annotationDesc Full descriptor of annotatation to look for (e.g. "Ljavax/ejb/Stateful;")
   * @param withSubclasses Whether to include subclasses (if such exists)
   * @return List of class names (strings) that are annotated with given annotation.
   */
  Set<?> getAllInheritedAnnotatedClasses(String annotationDesc, int withSubclasses);

  /** Returns a set of classes that implement given interface/parent class. */
  Set<?> getAllImplementorsOf(String interfaceName);

  /** Returns a set of all classes that given class/interface has as subclass. */
  Set<?> getSubclassNames(String className);
}
