package org.jboss.weld.annotated.enhanced;

/**
 * Added to Weld's enhanced annotated types: tells whether the Java class changed since the type
 * was made, and gives the type of the current class.
 */
public interface JrEnhancedAnnotatedType {

  boolean hasChanged();

  EnhancedAnnotatedType getLatest();
}
