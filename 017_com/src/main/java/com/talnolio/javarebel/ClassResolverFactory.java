package com.talnolio.javarebel;

/**
 * Resolver factory class. This helper class contains methods that attempt
 * to find a resolver for a given name. Various different resolvers,
 * all of them specialized to different kinds of names, are tried
 * and the first one that can be found is returned. Note that this
 * class does not do the actual resolving, it only figures out a way
 * of doing that.
 */
public class ClassResolverFactory {

  /**
   * Find a resolver for a given name. This is the central factory
   * method. Given a catalog and the name it tries to find a suitable
   * resolver. Currently in the following order:
   * <p/>
   * <pre>
   * 1. Rule resolvers
   * 2. Resource resolver
   * 3. Return null
   * </pre>
   *
   * @param cat     catalog of a certain class loader
   * @param base_name name of the class
   * @return a resolver or null if nothing matches
   */
  public static ClassResolver findResolver(ClassCatalog cat, String base_name) {
    // Rule resolvers go first, so a name that one of them claims never reaches the resource
    // lookup.
    ClassResolver result = null;

    // 1. Rule resolvers
    result = findRuleResolver(cat, base_name);
    if(result != null) return result;

    // 2. Resource resolver
    result = ResourceResolver.matchResource(cat, base_name);
    if(result != null) return result;

    // 3. return null
    return result;
  }

  /**
   * Find a rule resolver. This method attempts to find a resolver
   * that matches certain rules. Currently it tries following resolvers:
   * <p/>
   * 1. Bootstrap Resolver
   * 2. Accessor Resolver
   * 3. Placeholder Resolver
   * 4. Managed Resolver
   * 5. Resource Redirect Resolver
   * 6. Plugin Resolver
   *
   * @param cat  catalog
   * @param name name of the class
   * @return found resolver or null
   */
  public static ClassResolver findRuleResolver(ClassCatalog cat, String name) {
    // The first non-null result wins, so the order decides overlaps: a name holding both "$$A$"
    // and "$$M$" with an instrumented base gets the accessor resolver. The bootstrap resolver
    // matches only the catalog's exact name, and plugins see only names that no other rule
    // claimed.
    ClassResolver result = null;

    // 1. bootstrap resolver
    result = BootstrapResolver.matchBootstrap(cat, name);
    if(result != null) return result;

    // 2. accessor resolver
    result = AccessorResolver.matchAccessor(cat, name);
    if(result != null) return result;

    // 3. placeholder resolver
    result = PlaceholderResolver2.matchPlaceholder(cat, name);
    if(result != null) return result;

    // 4. managed resolver
    result = ManagedResolver.matchManaged(cat, name);
    if(result != null) return result;

    // 5. Resource redirect resolver
    result = ResourceRedirectResolver.matchResourceRedirect(cat, name);
    if(result != null) return result;

    // 6. Plugin resolver
    result = PluginResolver.matchPlugin(cat, name);
    if(result != null) return result;


    // Null here means no rule matched.
    return result;
  }


}
