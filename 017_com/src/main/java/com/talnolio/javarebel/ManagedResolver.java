package com.talnolio.javarebel;

class ManagedResolver implements ClassResolver {

  private final String baseName;

  /**
   * @param base base class name
   */
  public ManagedResolver(String base) {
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
   * Looks up class manager and returns managed class.
   */
  public Class resolveClass(ClassCatalog cat) throws ClassNotFoundException {
    // The class manager is looked up by the base name in dot form.
    return cat.getClassManager(baseName).loadManaged();
  }

  /**
   * Matcher. Returns non-null if this name contains
   * the $$M$ placeholder and its base is instrumented.
   *
   * @param catalog
   * @param name
   * @return resolver or null
   */
  static ManagedResolver matchManaged(ClassCatalog catalog, String name) {
    // Only the first "$$M$" counts: "p.C$$M$2" gives the base "p.C", which must be instrumented as
    // "p/C".
    int i = name.indexOf("$$M$");

    if(i != -1) {
      String base = name.substring(0, i);
      // return null if the base is not instrumented
      if(!catalog.isInstrumented(base.replace('.', '/')))
        return null;

      return new ManagedResolver(base);
    }

    return null;
  }

}
