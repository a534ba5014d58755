package org.zeroturnaround.javarebel.spring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits resources into a rebel set and a regular set, the latter being the array entries not in
 * the rebel set. getSortedResources lists all rebel entries before any regular ones; order within
 * each group follows HashSet iteration and is not fixed. Duplicate entries collapse.
 */
public class LocalSessionFactoryBeanHelper$PathAnalyzer {
  private final Set rebelPaths = new HashSet();
  private final Set regularPaths = new HashSet();
  private final boolean failed;
  public LocalSessionFactoryBeanHelper$PathAnalyzer(Set rebelPaths, JrResource[] array, boolean fail) {
    this.rebelPaths.addAll(rebelPaths);
    for (int i = 0; i < array.length; i++) {
      if (!this.rebelPaths.contains(array[i]))regularPaths.add(array[i]);
    }
    failed = fail;
  }
  public boolean isFailed() {
		return failed;
	}
  public boolean isRebelResource(JrResource url) {
    return getRebelPaths().contains(url);
  }
  private Set getRegularPaths() {
    return regularPaths;
  }
  public List getSortedResources() {
    List result = new ArrayList();
    result.addAll(getRebelPaths());
    result.addAll(getRegularPaths());
    return result;
  }
  private Set getRebelPaths() {
    return rebelPaths;
  }
}
