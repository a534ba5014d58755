/*
 * Translates an Eclipse resource delta into file operations on a remoting transaction. Added,
 * removed and changed files become fileAdded, fileDeleted and fileModified entries. Containers add
 * nothing themselves but are descended into.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.TransactionInterface;
import com.talnolio.jrebel.remoting.net.OpType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;

class RemotingDeltaVisitor implements IResourceDeltaVisitor {
  /**
   * The same transaction the creating RemotingSyncPerformer holds; entries queued here are sent
   * when that performer finishes.
   */
  private final TransactionInterface transaction;

  public RemotingDeltaVisitor(TransactionInterface transaction) {
    this.transaction = transaction;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.resources.IResourceDeltaVisitor#visit(org.eclipse.core.resources.
   * IResourceDelta)
   */
  public boolean visit(IResourceDelta delta) throws CoreException {
    IResource resource = delta.getResource();

    switch (resource.getType()) {
    case IResource.ROOT:
    case IResource.PROJECT:
    case IResource.FOLDER:
      break;
    case IResource.FILE:
      // Delta kinds other than these three are ignored for files.
      switch (delta.getKind()) {
      case IResourceDelta.ADDED:
        RemotingConsole.trace("RemotingDeltaVisitor ADDED " + resource.getName());
        // An added or changed file is queued only if it still exists when the delta is visited.
        if(resource.exists()) {
          transaction.addFile(new EclipseSource((IFile)resource), OpType.fileAdded);
        }
        break;
      case IResourceDelta.REMOVED:
        RemotingConsole.trace("RemotingDeltaVisitor REMOVED " + resource.getName());
        // Deleted files are queued without an existence check, since a removed file no longer
        // exists.
        transaction.addFile(new EclipseSource((IFile)resource), OpType.fileDeleted);
        break;
      case IResourceDelta.CHANGED:
        RemotingConsole.trace("RemotingDeltaVisitor CHANGED " + resource.getName());
        if(resource.exists()) {
          transaction.addFile(new EclipseSource((IFile)resource), OpType.fileModified);
        }
        break;
      }
      break;
    }
    
    // Returning true makes Eclipse visit the children of every container in the delta.
    return true;
  }
}
