/*
 * Only getLocalResources labels its results; getLocalResource, getSources2 and toString pass
 * straight through to the wrapped source.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

/** Wraps source so that the resources returned by getLocalResources are labeled. */
class LabeledResourceSource implements ArchiveResourceSource {
  
  private final ArchiveResourceSource source;
  private final String label;
  
  /**
   * Private: withLabel is the only way to build one, and it never passes a null label.
   */
  private LabeledResourceSource(ArchiveResourceSource source, String label) {
    this.source = source;
    this.label = label;
  }
  
  @Override
  public Resource getLocalResource(String name) {
    return source.getLocalResource(name);
  }
  
  @Override
  public Resource[] getLocalResources(String name) {
    return labelResources(source.getLocalResources(name));
  }
  
  @Override
  public RebelSource[] getSources2() {
    return source.getSources2();
  }
  
  @Override
  public String toString() {
    return source.toString();
  }
  
  private Resource[] labelResources(Resource[] resources) {
    // Replaces elements of the array the delegate returned, in place, rather than copying it; null
    // entries are kept as null.
    if (resources != null && label != null) {
      for (int i = 0; i < resources.length; i++) {
        resources[i] = labelResource(resources[i]);
      }
    }
    return resources;
  }

  private Resource labelResource(Resource resource) {
    if (resource != null && label != null) {
      return new LabeledResource(resource, label);
    }
    return resource;
  }

  public static ArchiveResourceSource withLabel(ArchiveResourceSource source, String label) {
    // With no label, wrapping would add nothing, so the source is handed back unwrapped.
    if (label == null) {
      return source;
    }
    return new LabeledResourceSource(source, label);
  }
}
