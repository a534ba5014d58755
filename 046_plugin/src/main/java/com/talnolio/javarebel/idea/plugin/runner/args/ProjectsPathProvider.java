package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The directories of a project's modules, by module name: the values of the project path variables
 * (rebel.projectpath.&lt;name&gt;) that rebel.xml files refer to.
 */
public class ProjectsPathProvider {

  private static final Map<Project, ProjectsPathProvider> instances = new ConcurrentHashMap<>();

  private final Project project;

  public ProjectsPathProvider(Project project) {
    this.project = project;
  }

  public static ProjectsPathProvider getInstance(Project project) {
    return instances.computeIfAbsent(project, p -> {
      Disposer.register(p, () -> instances.remove(p));
      return new ProjectsPathProvider(p);
    });
  }

  /** Each module with a content root, by name, to the directory of its first content root. */
  public Map<String, File> getProjects() {
    Map<String, File> projects = new LinkedHashMap<>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      VirtualFile[] roots = ModuleRootManager.getInstance(module).getContentRoots();
      if (roots.length > 0) {
        projects.put(module.getName(), new File(roots[0].getPath()));
      }
    }
    return projects;
  }
}
