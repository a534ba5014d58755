// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.project.MavenProjectsManager (bundled
// with the IDE, not served by a registry); the IDE provides the real one, a project component that knows the Maven
// projects of the IDE project and the modules imported from them.
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.idea.maven.model.MavenExplicitProfiles;

public class MavenProjectsManager {

  private final Map<Module, MavenProject> projects = new WeakHashMap<Module, MavenProject>();

  private final MavenGeneralSettings generalSettings = new MavenGeneralSettings();

  private MavenExplicitProfiles explicitProfiles =
      new MavenExplicitProfiles(Collections.<String>emptyList(), Collections.<String>emptyList());

  public static MavenProjectsManager getInstance(Project project) {
    return project.getComponent(MavenProjectsManager.class);
  }

  public synchronized boolean isMavenizedModule(Module module) {
    return projects.containsKey(module);
  }

  public synchronized MavenProject findProject(Module module) {
    return projects.get(module);
  }

  public MavenGeneralSettings getGeneralSettings() {
    return generalSettings;
  }

  public synchronized MavenExplicitProfiles getExplicitProfiles() {
    return explicitProfiles;
  }
}
