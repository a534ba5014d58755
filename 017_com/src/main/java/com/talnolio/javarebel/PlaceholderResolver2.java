package com.talnolio.javarebel;

/**
 * The class represents a resolver for placeholder classes, whose
 * names contain $$I.
 * <p/>
 * This resolver does not actually do anything other than
 * throw a ClassNotFoundException during resolving.
 */
class PlaceholderResolver2 implements ClassResolver {

  private final String originalName;
  private final String baseName;

  /**
   * @param original requested class name
   * @param base     base class name
   */
  public PlaceholderResolver2(String original, String base) {
    super();
    this.originalName = original;
    this.baseName = base;
  }

  /**
   * Returns the base class name.
   */
  public String getName() {
    return baseName;
  }

  /**
   * Always throws ClassNotFoundException for the requested name.
   */
  public Class resolveClass(ClassCatalog cat) throws ClassNotFoundException {
    // Reports the requested name, e.g. "a.B$$I1", not the base "a.B".
    throw new ClassNotFoundException(originalName);
  }

  /**
   * Matcher. Returns a resolver if this name contains
   * the $$I placeholder and its base is instrumented, otherwise null.
   *
   * @param catalog
   * @param name
   * @return resolver or null
   */
  static PlaceholderResolver2 matchPlaceholder(ClassCatalog catalog, String name) {
    // Only the first "$$I" counts, and the base is everything before it: "a.B$$I1" gives "a.B",
    // checked as "a/B".
    int i = name.indexOf("$$I");

    if(i != -1) {
      String base = name.substring(0, i);
      // return null if the base is not instrumented
      if(!catalog.isInstrumented(base.replace('.', '/')))
        return null;

      return new PlaceholderResolver2(name, base);
    }

    return null;
  }

}
