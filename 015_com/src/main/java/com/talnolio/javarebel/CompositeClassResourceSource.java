/*
 * Chains class resource sources in array order. The single lookups return the first non-null hit,
 * so earlier sources shadow later ones, while getLocalResources concatenates every source's
 * matches in order.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

public final class CompositeClassResourceSource implements ClassResourceSource {

  private final ClassResourceSource[] sources;

  public CompositeClassResourceSource(ClassResourceSource[] sources) {
    this.sources = sources;
  }

  public Resource getLocalResource(String name) {
    for (int i = 0; i < sources.length; i++) {
      Resource sub = sources[i].getLocalResource(name);
      if (sub != null) {
        return sub;
      }
    }
    return null;
  }

  public Resource[] getLocalResources(String name) {
    List result = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      Resource[] sub = sources[i].getLocalResources(name);
      // A source may report no match as null or as an empty array; both are skipped.
      if (sub != null && sub.length > 0) {
        result.addAll(Arrays.asList(sub));
      }
    }
    // The combined answer is null, not an empty array, when no source matched.
    return result.isEmpty() ? null : (Resource[]) result.toArray(new Resource[result.size()]);
  }

  public Resource getClassResource(String className) {
    for (int i = 0; i < sources.length; i++) {
      Resource sub = sources[i].getClassResource(className);
      if (sub != null) {
        return sub;
      }
    }
    return null;
  }

}
