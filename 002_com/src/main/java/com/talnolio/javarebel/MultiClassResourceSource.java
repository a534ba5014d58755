/*
 * Searches an array of class resource sources in order. Single lookups return the first non-null
 * hit, while getLocalResources joins every source's results.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

public final class MultiClassResourceSource implements ClassResourceSource {

  private final ClassResourceSource[] sources;

  public MultiClassResourceSource(ClassResourceSource[] sources2) {
    // The array is stored as given; every lookup needs it non-null, with no null elements.
    this.sources = sources2;
  }

  @Override
  public Resource getLocalResource(String name) {
    for (int i = 0; i < sources.length; i++) {
      Resource rtr = sources[i].getLocalResource(name);
      if (rtr != null)
        return rtr;
    }
    return null;
  }

  @Override
  public Resource[] getLocalResources(String name) {
    List rtr = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      Resource[] resources = sources[i].getLocalResources(name);
      if (resources != null && resources.length > 0) {
        rtr.addAll(Arrays.asList(resources));
      }
    }
    // Null rather than an empty array when no source found anything; for example, results of
    // lengths 2, 0 and 1 give one array of 3.
    return rtr.isEmpty() ? null : (Resource[]) rtr.toArray(new Resource[rtr.size()]);
  }

  @Override
  public Resource getClassResource(String className) {
    for (int i = 0; i < sources.length; i++) {
      Resource resource = sources[i].getClassResource(className);
      if (resource != null) {
        return resource;
      }
    }
    return null;
  }

}
