package com.talnolio.javarebel;

/**
 * Keeps shared instances by type name. clear() drops all of them.
 */
public interface ContentStore
{
  /**
   * Returns the stored instance for the given type.
   * 
   * @param type the type to look up
   * @param create whether a missing instance is created
   */
  AnnotationVisitor lookup(String type, boolean create);

  /**
   * Registers a new instance of a shared attribute
   * 
   * @param attribute the attribute to register
   */
  void register(Attribute attribute);

  /**
   * Clears the stored instances
   */
  void clear();
}
