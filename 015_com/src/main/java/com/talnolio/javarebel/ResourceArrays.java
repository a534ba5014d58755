/*
 * Joins Resource arrays into new arrays, returning an input unchanged when the other side is null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ResourceArrays extends ResourceUtil {

  public static Resource[] concatResources(Resource[] a, Resource[] b) {
    if (a == null) {
      return b;
    } else if (b == null) {
      return a;
    } else {
      // Copies a and then b into a fresh array, leaving both inputs unchanged.
      Resource[] tmp = new Resource[a.length + b.length];
      System.arraycopy(a, 0, tmp, 0, a.length);
      System.arraycopy(b, 0, tmp, a.length, b.length);
      return tmp;
    }
  }

  public static Resource[] appendResource(Resource[] resources, Resource resource) {
    if (resources == null) {
      // A null array with a null resource still gives a one-element array that holds null.
      return new Resource[] { resource };
    } else if (resource == null) {
      return resources;
    } else {
      Resource[] tmp = new Resource[resources.length + 1];
      System.arraycopy(resources, 0, tmp, 0, resources.length);
      tmp[resources.length] = resource;
      return tmp;
    }
  }
}
