/*
 * Finds and defines a class from a resource that the catalog's resource loader returns under the
 * same name. matchPlugin yields a resolver only when that resource exists, and resolveClass first
 * reuses any class the rebel class loader already holds. Otherwise it defines the class from the
 * resource bytes.
 */
package com.talnolio.javarebel;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.zeroturnaround.javarebel.Resource;

class PluginResolver implements ClassResolver {

  private final String name;
  private final Resource resource;

  public PluginResolver(String base_name, Resource r) {
    this.name = base_name;
    this.resource = r;
  }

  public String getName() {
    return name;
  }

  public Class resolveClass(ClassCatalog cat) throws ClassNotFoundException {
    Class clazz = null;

    RebelClassLoader3 cl = RebelClassLoaders.getRebelClassLoader(cat.getClassLoader());
    // A class already found by findLoaded is returned without reading the resource again.
    if((clazz = cl.findLoaded(name)) != null)
      return clazz;

    // exitPluginClass runs in finally, so the state is left even when getBytes or the definition
    // throws.
    RebelState.enterPluginClass(name);
    try {
      byte[] classBytes = resource.getBytes();
      // Uses no certificates, and the permissions come from ClassCatalog.allPermissions.
      ProtectionDomain pd = new ProtectionDomain(new CodeSource(resource.toURL(), (Certificate[]) null), ClassCatalog.allPermissions);
      clazz = cl.defineInternalClass(name, classBytes, pd);
    } finally {
      RebelState.exitPluginClass(name);
    }

    return clazz;
  }

  static PluginResolver matchPlugin(ClassCatalog catalog, String name) {
    Resource r = catalog.getResourceLoader().getClassResource(name);
    if(r != null)
      return new PluginResolver(name, r);

    return null;
  }

}
