/*
 * Resource source that finds nothing: each lookup returns null, and the array lookup returns null
 * rather than an empty array.
 */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

public class NopClassResourceSource implements ClassResourceSource {

  /**
   * Shared singleton; the private constructor prevents other instances.
   */
  public static final NopClassResourceSource INSTANCE = new NopClassResourceSource();

  private NopClassResourceSource() {
  }

  public Resource getClassResource(String resourceName) {
    return null;
  }

  public Resource getLocalResource(String path) {
    return null;
  }

  public Resource[] getLocalResources(String path) {
    return null;
  }

}
