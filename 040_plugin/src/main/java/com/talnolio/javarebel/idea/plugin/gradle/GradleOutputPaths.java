/*
 * Holds the output directory paths gathered for one Gradle source set, as named external-system
 * data that gets attached as a child of that source set's node under KEY. Paths keep their
 * insertion order and duplicates are dropped. getPaths returns the live set, so any change made
 * through it changes this object.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.AbstractNamedData;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Gradle output definitions that is mapped as child data to {@see GradleSourceSetData}.
 *
 * @see GradleOutputPathsDataService
 */
public class GradleOutputPaths extends AbstractNamedData {

  /**
   * The processing weight is the module key's weight plus 2.
   */
  public static final Key<GradleOutputPaths> KEY = Key.create(GradleOutputPaths.class, ProjectKeys.MODULE.getProcessingWeight() + 2);

  private static final long serialVersionUID = 1L;

  private Set<String> paths = new LinkedHashSet<String>();

  public GradleOutputPaths(ProjectSystemId owner, String externalName) {
    super(owner, externalName);
  }

  public void addPaths(Collection<String> paths) {
    this.paths.addAll(paths);
  }

  public Set<String> getPaths() {
    return paths;
  }

  @Override
  public String toString() {
    return "GradleOutputPaths{" +
           "paths=" + paths +
           '}';
  }
}
