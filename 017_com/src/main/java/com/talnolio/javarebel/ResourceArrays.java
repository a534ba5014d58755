/*
 * Builds new Resource arrays by joining or appending, and gives back an input unchanged when the
 * other side is null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ResourceArrays extends ResourceUtil {
  public static Resource[] concatResources(Resource[] r1, Resource[] r2) {
    if (r1 == null) {
      return r2; 
    }
    if (r2 == null) {
      return r1; 
    }
    
    Resource[] r = new Resource[r1.length + r2.length];
    System.arraycopy(r1, 0, r, 0, r1.length);
    System.arraycopy(r2, 0, r, r1.length, r2.length);
    return r;
  }

  /**
   * A null array yields a one-element array even when res is null. A null res with a non-null
   * array returns that array as it is.
   */
  public static Resource[] appendResource(Resource[] r, Resource res) {
    if (r == null) {
      return new Resource[] {res};
    }
    
    if (res == null) {
      return r;
    }

    Resource[] n = new Resource[r.length + 1];
    System.arraycopy(r, 0, n, 0, r.length);
    n[r.length] = res;
    return n;
  }
}
