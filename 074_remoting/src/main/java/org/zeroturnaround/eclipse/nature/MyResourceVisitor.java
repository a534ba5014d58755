package org.zeroturnaround.eclipse.nature;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Finds the first file of the given name in a resource tree, skipping folders of the given
 * comma-separated names.
 */
public class MyResourceVisitor implements IResourceVisitor {

  private final String fileName;
  private final IProgressMonitor monitor;
  private final List<String> skippedFolders;
  private IFile foundFile;

  public MyResourceVisitor(String fileName, IProgressMonitor monitor, String skippedFolders) {
    this.fileName = fileName;
    this.monitor = monitor;
    this.skippedFolders = Arrays.asList(skippedFolders.split(","));
  }

  public boolean visit(IResource resource) {
    if (monitor != null && monitor.isCanceled()) {
      throw new OperationCanceledException();
    }
    if (foundFile != null) {
      return false;
    }
    if (resource.getType() == IResource.FILE && fileName.equals(resource.getName())) {
      foundFile = (IFile) resource;
      return false;
    }
    return resource.getType() != IResource.FOLDER || !skippedFolders.contains(resource.getName());
  }

  public IFile getFoundFile() {
    return foundFile;
  }
}
