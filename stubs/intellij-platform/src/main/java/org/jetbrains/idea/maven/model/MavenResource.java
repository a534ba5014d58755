// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.model.MavenResource (bundled with the
// IDE, not served by a registry); the IDE provides the real one. A resource folder of a Maven project.
package org.jetbrains.idea.maven.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MavenResource implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String directory;

  private final boolean filtered;

  private final String targetPath;

  private final List<String> includes;

  private final List<String> excludes;

  public MavenResource(String directory, boolean filtered, String targetPath, List<String> includes, List<String> excludes) {
    this.directory = directory;
    this.filtered = filtered;
    this.targetPath = targetPath;
    this.includes = includes == null ? new ArrayList<String>() : includes;
    this.excludes = excludes == null ? new ArrayList<String>() : excludes;
  }

  public String getDirectory() {
    return directory;
  }

  public boolean isFiltered() {
    return filtered;
  }

  public String getTargetPath() {
    return targetPath;
  }

  public List<String> getIncludes() {
    return includes;
  }

  public List<String> getExcludes() {
    return excludes;
  }

  public String toString() {
    return "MavenResource{directory=" + directory + ", includes=" + includes + ", excludes=" + excludes + "}";
  }
}
