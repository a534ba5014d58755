package org.zeroturnaround.eclipse.nature;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * Finds the agent's configuration files of a project: they sit in its source folders, which are
 * copied onto the class path, and rebel-remote.xml may also sit in the project root.
 */
public final class ProjectHelper {

  private static final String REMOTING_NATURE = "org.zeroturnaround.eclipse.remoting.remotingNature";

  private ProjectHelper() {
  }

  /** A project with a rebel.xml on its class path. */
  public static boolean isJRebelProject(IProject project) {
    return project.isOpen() && findClasspathFile(project, "rebel.xml", false) != null;
  }

  public static boolean isJRebelRemotingProject(IProject project) {
    try {
      return isJRebelProject(project) && project.hasNature(REMOTING_NATURE);
    } catch (CoreException e) {
      RebelLog.log(e);
      return false;
    }
  }

  /** The first existing file of that name in the folders searched, in class path order; or null. */
  public static IFile findClasspathFile(IProject project, String name, boolean includeProjectRoot) {
    for (IContainer folder : findClasspathFileFolders(project, name, includeProjectRoot)) {
      IResource member = folder.findMember(name);
      if (member instanceof IFile && member.exists()) {
        return (IFile) member;
      }
    }
    return null;
  }

  /** The source folders of the Java project, then (if asked) the project root. */
  public static List<IContainer> findClasspathFileFolders(IProject project, String name, boolean includeProjectRoot) {
    List<IContainer> folders = new ArrayList<IContainer>();
    try {
      if (project.isOpen() && project.hasNature(JavaCore.NATURE_ID)) {
        IJavaProject javaProject = JavaCore.create(project);
        for (IPackageFragmentRoot root : javaProject.getPackageFragmentRoots()) {
          if (root.getKind() == IPackageFragmentRoot.K_SOURCE && root.getResource() instanceof IContainer) {
            folders.add((IContainer) root.getResource());
          }
        }
      }
    } catch (CoreException e) {
      RebelLog.log(e);
    }
    if (includeProjectRoot) {
      folders.add(project);
    }
    return folders;
  }
}
