package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * The class represents a resolver for regular classes that have a corresponding
 * class file in the class loader.
 */
class ResourceResolver implements ClassResolver {

  private final String name;
  private final Resource resource;

  /**
   * @param name     name of the found class
   * @param resource resource of the found class
   */
  public ResourceResolver(String name, Resource resource) {
    this.name = name;
    this.resource = resource;
  }

  /**
   * Returns the class name.
   */
  public String getName() {
    return name;
  }

  /**
   * Defines the class from its resource.
   */
  public Class resolveClass(ClassCatalog cat) throws ClassNotFoundException {
    return cat.defineProxyClass(name, resource, null);
  }

  /**
   * Try to find a resource for a given base name. Construct a ResourceResolver
   * if the resource is found.
   *
   * @param catalog
   * @param base_name
   * @return resolver or null
   */
  static ResourceResolver matchResource(ClassCatalog catalog, String base_name) {
    // look the class up in the catalog
    if (!FeatureFlags.isFastBoot() || catalog.getResourceLoader().prefersCatalogLookup()) {
      // The catalog is used unless fast boot is on and the loader does not prefer it; once taken,
      // a miss returns null without trying the direct lookup.
      try {
        Resource r = catalog.getResource(base_name);
        if(r == null)
          return null;
        return new ResourceResolver(base_name, r);
      }
      catch (RebelClassNotFoundException e) {
        return null;
      }
    }

    // otherwise ask the resource loader directly
    if (catalog.getResourceLoader().supportsDirectLookup()) {
      // Reached only in fast boot; loaders without direct lookup get null.
      try {
        Resource r = catalog.getResourceLoader().findDirect(base_name);
        if(r == null)
          return null;
        return new ResourceResolver(base_name, r);
      }
      catch (RebelClassNotFoundException e) {
        return null;
      }
    }

    return null;
  }

}
