/*
 * Lists the files under a directory for the remoting file navigator interface. If the path names
 * an existing folder inside the Eclipse project, the files are collected by walking workspace
 * resources at every depth. Otherwise the path goes to a navigator that reads the file system
 * directly. Workspace errors are logged and rethrown as unchecked exceptions, and so is a folder
 * that turns out to be missing.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.files;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingLogger;

public class EclipseFileNavigator implements FileNavigator {

  private static final RebelLog log = RebelLog.getInstance(EclipseFileNavigator.class);
  private final IProject project;

  public EclipseFileNavigator(IProject project) {
    this.project = project;
  }

  @Override
  public List<Source> getFiles(String parentDir) {

    // The path is treated as project-relative, so "src/main" in project P resolves to /P/src/main.
    IFolder folder = null;
    if (isLocatedInsideProject(parentDir)) {
      folder = project.getFolder(Path.fromPortableString(parentDir));
      log.debug("Visiting folder " + folder.getFullPath());
      if (!folder.exists()) {
        throw new RuntimeException("Folder '" + folder.getFullPath().toString() + "' does not exist.");
      }

      FileVisitor visitor = new FileVisitor();
      try {
        // The visitor is called for the folder itself and then for each descendant, filling its
        // list as it goes.
        folder.accept(visitor);
      } catch (CoreException e) {
        RebelLog.log(e);
        throw new RuntimeException("Getting files for project '" + project.getName() + "' failed", e);
      }
      return visitor.files;
    } else {
      // Folder is outside the workspace project, read it straight from the file system
      FileSystemBasedNavigator fnav = new FileSystemBasedNavigator(new File(parentDir), new RemotingLogger());
      return fnav.getFiles(parentDir);
    }
  }


  /**
   * Returns true so every container is descended into, and keeps only FILE resources, so folders
   * never appear in the result.
   */
  private static class FileVisitor implements IResourceVisitor {

    private final List<Source> files = new ArrayList<Source>();

    @Override
    public boolean visit(IResource resource) throws CoreException {
      if (IResource.FILE == resource.getType()) {
        files.add(new EclipseSource((IFile) resource));
      }
      return true;
    }

  }


  /**
   * True only when the path resolves to an existing folder relative to the project; a missing path
   * or one naming a file falls through to the file-system branch.
   */
  private boolean isLocatedInsideProject(String folder) {
    return project.getFolder(folder).exists();
  }
}
