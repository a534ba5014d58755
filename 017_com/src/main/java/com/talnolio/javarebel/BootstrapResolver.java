package com.talnolio.javarebel;

class BootstrapResolver implements ClassResolver {

  private final String className;
  /**
   * Unsynchronized cache; a race only recomputes and stores the same Class.
   */
  static Class componentType;

  /**
   * @param base name of the class
   */
  public BootstrapResolver(String base) {
    super();
    this.className = base;
  }

  /**
   * Returns the name of the placeholder marker class.
   */
  public String getName() {
    Class type = componentType;
    if (type == null) {
      // A zero-length array is just a way to reach the PlaceholderMarker class through its
      // component type.
      PlaceholderMarker[] arr = new PlaceholderMarker[0];
      componentType = type = arr.getClass().getComponentType();
    }

    return type.getName();
  }

  /**
   * Generates the class bytes and defines the class.
   */
  public Class resolveClass(ClassCatalog cat) {
    // The locator bytes are built from the slash-form name, and no protection domain is passed.
    byte[] rebelLocatorBytes = RebelLocatorGenerator.generateRebelLocator(className.replace('.', '/'));
    return RebelClassLoaders.getRebelClassLoader(cat.getClassLoader()).defineInternalClass(className, rebelLocatorBytes, null);
  }

  /**
   * Matcher. Returns a resolver if this name equals
   * the catalog's name, otherwise null.
   *
   * @param catalog
   * @param base_name
   * @return resolver
   */
  static BootstrapResolver matchBootstrap(ClassCatalog catalog, String base_name) {
    // Matches only the catalog's own name, compared in slash form: "a.b.C" matches "a/b/C".
    if(catalog.getName().equals(base_name.replace('.', '/')))
      return new BootstrapResolver(base_name);
    else
      return null;
  }

}
