/*
 * Answers resource requests only for the catalog's locator class name. A request for that name
 * plus .class is served with the class file of PlaceholderMarker, found through the catalog's
 * loader, and any other name gets null. mapClassName gives the name of a matching rule resolver,
 * or the input name when none matches.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

class OwnClassResourceSource implements RebelResourceSource {

  final ClassCatalog runtime;

  OwnClassResourceSource(ClassCatalog runtime) {
    this.runtime = runtime;
  }

  public ClassLoader getClassLoader() {
    return runtime.getClassLoader();
  }

  public String getSourceName() {
    return runtime.getRuntimeId();
  }

  /**
   * Static, so one cached PlaceholderMarker class is shared by all instances.
   */
  private static Class cachedClass;

  private URL findOwnClassResource() {
    ClassLoader cl = getClassLoader();

    StringBuffer cn = new StringBuffer();

    Class clazz = cachedClass;
    if (clazz == null) {
      // Obtained as the component type of an empty array rather than through a class literal.
      clazz = new PlaceholderMarker[0].getClass().getComponentType();
      cachedClass = clazz;
    }

    return cl.getResource(cn.append(clazz.getName().replace('.', '/')).append(".class").toString());
  }

  public URL findResource(String name) {
    if (name.equals(runtime.getName() + ".class")) {
      return findOwnClassResource();
    } else {
      return null;
    }
  }

  public Enumeration findResources(String name) {
    if (name.equals(runtime.getName() + ".class")) {
      // A single-element enumeration holding the same URL that findResource returns.
      URL resources[] = new URL[] { findOwnClassResource() };

      return ResourceArrays.toEnumeration(resources);
    } else {
      return null;
    }
  }

  public String mapClassName(String name) {
    ClassResolver ruleResolver = ClassResolverFactory.findRuleResolver(runtime, name);

    if (ruleResolver != null) {
      return ruleResolver.getName();
    } else {
      return name;
    }
  }

  public void reset() {}
}
