package com.talnolio.javarebel;

/**
 * The class represents a resolver for accessor classes, whose names
 * contain $$A$. The accessor class is loaded through the class manager
 * of the base class, which has to be instrumented.
 */
class AccessorResolver implements ClassResolver {

  private final String baseName;

  /**
   * @param base base class name
   */
  public AccessorResolver(String base) {
    super();
    this.baseName = base;
  }

  /**
   * Returns the base class name.
   */
  public String getName() {
    return baseName;
  }

  /**
   * Looks up class manager and returns accessor class.
   */
  public Class resolveClass(ClassCatalog cat) throws ClassNotFoundException {
    // The class manager is looked up by the base name in dot form.
    return cat.getClassManager(baseName).loadAccessor();
  }

  /**
   * Matcher. Returns a resolver if this name contains
   * the $$A$ placeholder and its base is instrumented, otherwise null.
   *
   * @param catalog
   * @param name    name of the class
   * @return resolver or null
   */
  static AccessorResolver matchAccessor(ClassCatalog catalog, String name) {
    // Only the first "$$A$" counts: "p.C$$A$1" gives the base "p.C", whose instrumentation is
    // checked as "p/C".
    int i = name.indexOf("$$A$");

    if(i != -1) {
      String base = name.substring(0, i);
      // return null if the base is not instrumented
      if(!catalog.isInstrumented(base.replace('.', '/')))
        return null;

      return new AccessorResolver(base);
    }

    return null;
  }

}
