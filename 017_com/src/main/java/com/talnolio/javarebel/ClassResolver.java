package com.talnolio.javarebel;

/**
 * Interface for class resolvers. A resolver is created by a matcher
 * for a given class name and resolves that class for a catalog.
 */
public interface ClassResolver {

  /**
   * May differ from the requested name: several resolvers report a base, target or marker name.
   */
  public String getName();

  /**
   * Resolves the class.
   *
   * @param cat catalog that issued the resolver
   * @return resolved class
   */
  public Class resolveClass(ClassCatalog cat) throws ClassNotFoundException;

}
