/*
 * Decorates an extended resource source so that results of the plural lookup are tagged with a
 * root URL as RootedResource, while single lookups, rebel sources and string form pass straight
 * through.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

class RootedResourceSource implements ExtendedResourceSource {

  private final ExtendedResourceSource source;
  private final String rootUrl;

  private RootedResourceSource(ExtendedResourceSource source, String rootUrl) {
    this.source = source;
    this.rootUrl = rootUrl;
  }

  public Resource getLocalResource(String name) {
    return source.getLocalResource(name);
  }

  public Resource[] getLocalResources(String name) {
    return wrapResources(source.getLocalResources(name));
  }

  public RebelSource[] getSources2() {
    return source.getSources2();
  }

  public String toString() {
    return source.toString();
  }

  /**
   * Replaces entries in place in the array the wrapped source returned; null entries stay null.
   */
  private Resource[] wrapResources(Resource[] rs) {
    if (rs != null && rootUrl != null) {
      for (int i = 0; i < rs.length; i++) {
        rs[i] = wrapResource(rs[i]);
      }
    }
    return rs;
  }

  private Resource wrapResource(Resource r) {
    if (r != null && rootUrl != null) {
      return new RootedResource(r, rootUrl);
    }
    else {
      return r;
    }
  }

  /**
   * With a null root there is nothing to tag, so the source itself is returned unwrapped.
   */
  public static ExtendedResourceSource wrap(ExtendedResourceSource source, String rootUrl) {
    if (rootUrl == null) {
      return source;
    }
    return new RootedResourceSource(source, rootUrl);
  }

}
