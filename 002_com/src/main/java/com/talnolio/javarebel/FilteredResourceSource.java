/*
 * Restricts a resource source to an optional set of allowed names. Both lookups answer null when
 * no source is given or when the name is outside the set.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class FilteredResourceSource implements ResourceSource {

  private final ResourceSource source;
  /**
   * A null set means no filtering: every name is passed on to the source.
   */
  private final Set<String> allowedNames;
  
  public FilteredResourceSource(ResourceSource source, Set<String> allowedNames) {
    this.source = source;
    this.allowedNames = allowedNames;
  }
  
  @Override
  public Resource getLocalResource(String name) {
    if (source == null)
      return null;
    if (allowedNames != null && !allowedNames.contains(name)) {
      return null;
    }
    return source.getLocalResource(name);
  }

  @Override
  public Resource[] getLocalResources(String name) {
    if (source == null)
      return null;
    if (allowedNames != null && !allowedNames.contains(name)) {
      return null;
    }
    return source.getLocalResources(name);
  }
}
