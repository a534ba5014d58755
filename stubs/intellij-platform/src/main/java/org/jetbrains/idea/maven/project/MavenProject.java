// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.project.MavenProject (bundled with the
// IDE, not served by a registry); the IDE provides the real one. A pom as the IDE has read it.
package org.jetbrains.idea.maven.project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.idea.maven.model.MavenPlugin;
import org.jetbrains.idea.maven.model.MavenResource;

public class MavenProject {

  private final String directory;

  private final List<MavenPlugin> plugins = new ArrayList<MavenPlugin>();

  private final List<MavenResource> resources = new ArrayList<MavenResource>();

  private String packaging = "jar";

  public MavenProject(String directory) {
    this.directory = directory;
  }

  public String getDirectory() {
    return directory;
  }

  public List<MavenPlugin> getPlugins() {
    return plugins;
  }

  public String getPackaging() {
    return packaging;
  }

  public void setPackaging(String packaging) {
    this.packaging = packaging;
  }

  public List<MavenResource> getResources() {
    return resources;
  }

  /** The build plug-in with the given coordinates, or null. */
  public MavenPlugin findPlugin(String groupId, String artifactId) {
    for (MavenPlugin plugin : plugins) {
      if (groupId.equals(plugin.getGroupId()) && artifactId.equals(plugin.getArtifactId())) {
        return plugin;
      }
    }
    return null;
  }

  public String toString() {
    return directory;
  }
}
