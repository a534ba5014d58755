/*
 * Combines archive resource sources so that they can be searched as one, including their
 * underlying source lists. combine is the only way to build one. The array form returns null for
 * no input and the sole element for one input, and wraps only two or more. getLocalResource takes
 * the first hit, while getLocalResources and getSources2 join every member's results in order.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

public final class MultiUrlResourceSource implements ArchiveResourceSource {

  public static ArchiveResourceSource combine(Collection<ArchiveResourceSource> sources) {
    if (sources == null)
      return null;
    // Null elements are not removed here; the collection is only turned into an array for the
    // array form.
    return combine(toSourceArray(sources));
  }
  
  public static ArchiveResourceSource combine(ArchiveResourceSource one, ArchiveResourceSource other) {
    if (one == null)
      return other;
    else if (other == null)
      return one;
    return new MultiUrlResourceSource(new ArchiveResourceSource[] { one, other });
  }

  public static ArchiveResourceSource combine(ArchiveResourceSource[] sources) {
    // For example, an empty list gives null, one source comes back unwrapped, and three give a new
    // combined source.
    if (sources == null || sources.length == 0)
      return null;
    else if (sources.length == 1)
      return sources[0];
    else
      return new MultiUrlResourceSource(sources);
  }

  private final ArchiveResourceSource[] sources;

  private MultiUrlResourceSource(ArchiveResourceSource[] sources2) {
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
      Resource[] resource = sources[i].getLocalResources(name);
      if (resource != null && resource.length > 0) {
        rtr.addAll(Arrays.asList(resource));
      }
    }
    return rtr.isEmpty() ? null : (Resource[]) rtr.toArray(new Resource[rtr.size()]);
  }

  @Override
  public RebelSource[] getSources2() {
    List list = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      RebelSource[] rsources = sources[i].getSources2();
      if (rsources != null) {
        list.addAll(Arrays.asList(rsources));
      }
    }
    // Members that report null are skipped, and the whole result is null when none report
    // anything.
    return list.isEmpty() ? null : (RebelSource[]) list.toArray(new RebelSource[list.size()]);
  }

  private static ArchiveResourceSource[] toSourceArray(Collection<ArchiveResourceSource> sources) {
    return sources.toArray(new ArchiveResourceSource[sources.size()]);
  }

  @Override
  public String toString() {
    return "MultiUrlResourceSource " + Arrays.asList(sources);
  }

}
