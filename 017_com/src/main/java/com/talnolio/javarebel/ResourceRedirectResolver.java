/*
 * Resolves names containing $$R$ by mapping them through catalog.getOriginalName, converting to
 * slash form and back to dots. When the original differs and its class resource is found, the
 * class is loaded by loadRenamedClass, and getName reports the original name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class ResourceRedirectResolver implements ClassResolver {

  private final String name;
  private final String targetName;
  private final Resource resource;

  public ResourceRedirectResolver(String name, String targetName, Resource resource) {
    this.name = name;
    this.targetName = targetName;
    this.resource = resource;
  }

  public String getName() {
    return targetName;
  }

  public Class resolveClass(ClassCatalog cat) throws ClassNotFoundException {
    return cat.loadRenamedClass(name, targetName, resource);
  }

  static ResourceRedirectResolver matchResourceRedirect(ClassCatalog catalog, String name) {
    int i = name.indexOf("$$R$");

    if(i != -1) {
      String origName = catalog.getOriginalName(name.replace('.', '/')).replace('/', '.');
      // If the mapped name equals the requested one, null is returned.
      if(!name.equals(origName)) {
        try {
          Resource r = catalog.getResourceLoader().findClassResource(origName);
          if(r == null)
            return null;
          return new ResourceRedirectResolver(name, origName, r);
        } catch (RebelClassNotFoundException e) {
          return null;
        }
      }
    }

    return null;
  }

}
