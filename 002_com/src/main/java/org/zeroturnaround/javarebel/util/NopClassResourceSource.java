package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Implementation of {@link ClassResourceSource} that does nothing. Used as stub when real source is not available.
 */
public class NopClassResourceSource implements ClassResourceSource {

  public static final NopClassResourceSource INSTANCE = new NopClassResourceSource();
  
  private NopClassResourceSource() { }
  
  @Override
  public Resource getClassResource(String className) {
    // Every lookup returns null, including getLocalResources, so callers get null rather than an
    // empty array for nothing found.
    return null;
  }

  @Override
  public Resource getLocalResource(String name) {
    return null;
  }

  @Override
  public Resource[] getLocalResources(String name) {
    return null;
  }

}
