/*
 * Queues every existing file of a visited resource tree on a remoting transaction as fileModified,
 * which is how a full sync sends the whole project. No file is marked added or deleted, and files
 * that don't exist are only traced.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.TransactionInterface;
import com.talnolio.jrebel.remoting.net.OpType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;

class RemotingResourceVisitor implements IResourceVisitor {
  private final TransactionInterface transaction;
  
  public RemotingResourceVisitor(TransactionInterface transaction) {
    this.transaction = transaction;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.resources.IResourceVisitor#visit(org.eclipse.core.resources.IResource)
   */
  public boolean visit(IResource resource) {
    if (resource.getType() == IResource.FILE) {
      
        // Only existing files are queued, because a file that is listed in the workspace but
        // missing on disk has no content to send.
        if (resource.exists()) {
          RemotingConsole.trace("RemotingResourceVisitor DETECTED " + resource.getFullPath());
          transaction.addFile(new EclipseSource((IFile)resource), OpType.fileModified);
        }
    }
    if (resource.getType() == IResource.FILE) {
      if (!resource.exists()) {
        RemotingConsole.trace("RemotingResourceVisitor NON-EXISTING " + resource.getFullPath());
      }
    }
    // Returning true lets the traversal reach the children of every folder.
    return true;
  }
}
