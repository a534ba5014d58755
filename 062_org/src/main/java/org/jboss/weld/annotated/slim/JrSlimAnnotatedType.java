package org.jboss.weld.annotated.slim;

/**
 * Added to Weld's slim annotated types (UnbackedAnnotatedTypeCBP): tells whether the Java class
 * changed since the type was made, and gives the type of the current class.
 */
public interface JrSlimAnnotatedType {

  boolean hasChanged();

  SlimAnnotatedType getLatest();
}
