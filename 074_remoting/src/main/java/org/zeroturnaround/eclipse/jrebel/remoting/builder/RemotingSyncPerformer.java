/*
 * Owns one remoting transaction for one project and drives its lifecycle. The constructor builds a
 * TransactionGroup for the project, initSynchronization checks the remote URL and begins the
 * transaction, a visitor queues files on it, and finishSynchronization uploads and commits.
 * Callers continue past initSynchronization only when it returns true. refreshProject is a
 * separate static step that callers run before visiting.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.TransactionGroup;
import com.talnolio.jrebel.remoting.TransactionInterface;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.notifications.MissingRemotingUrlNotification;

public class RemotingSyncPerformer {
  private final Configuration conf;
  private final TransactionInterface transaction;
  private final IProject eclipseProject;

  /**
   * Throws IllegalArgumentException when the project has no remoting configuration, so a
   * constructed performer always holds a non-null conf.
   */
  public RemotingSyncPerformer(RemotingProject p) {
    this.eclipseProject = p.getProject();
    this.conf = p.getConf();
    if (conf == null) {
      throw new IllegalArgumentException("Unable to initialize JRebel Remoting configuration for project "+p.getName());
    }
    this.transaction = new TransactionGroup(p);
  }

  protected boolean initSynchronization(IProgressMonitor monitor) throws InterruptedException, CoreException {
    if (conf == null) {
      return false;
    }
    // Without remote URLs nothing can be sent. The error and the notification are posted to the UI
    // thread through asyncExec, because SWT widgets may only be touched there, and the method
    // returns false without beginning the transaction.
    if (transaction.getProject().getRemoteUrls() == null) {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          RemotingConsole.error("Missing the applications deployment URL for project: "+eclipseProject.getName());
          MissingRemotingUrlNotification notify = new MissingRemotingUrlNotification(eclipseProject);
          notify.noptifyIfNotOpenForSameProject();
        }
      });
      return false;
    }
    try {
      // The transaction is begun before the listener is attached and before any file is queued on
      // it.
      transaction.begin();
      transaction.addListener(new EventListener() {
        @Override public void rollbackStarting() {}
        @Override public void rolledBack(boolean isSuccess) {}
        // The listener reacts to nothing but the commit, and it echoes the same message whatever
        // the isSuccess value is.
        @Override public void commited(boolean isSuccess) {
          RemotingConsole.echo("Transaction commited!");
        }
        @Override public void commitStarting() {}
        @Override public void transactionStarting() {}
        @Override public void transactionStarted() {}
        @Override public void synchronizationStarting() {}
        @Override public void synchronizationFinished() {}
        @Override public void finished(boolean isSuccess) {}
        @Override public void fileUploaded(RebelAction file, boolean isSuccess) {}
        @Override public void fileUploadStarting(RebelAction file) {}
        @Override public void fileAdded(RebelAction action) {}
      });
    } catch (RemotingException e) {
      return false;
    } catch (Exception e ) {
      RemotingConsole.error(e);
      return false;
    }
    return true;
  }

  public void fullBuild(IProject project, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.trace("RemotingSyncPerformer.fullBuild() for project "+(project == null ? "null" : project.getName()));
    // Queues every existing file of the project as fileModified on this performer's own
    // transaction.
    project.accept(new RemotingResourceVisitor(this.transaction));
  }

  protected void finishSynchronization(IProgressMonitor monitor) throws IOException {
    RemotingConsole.trace("RemotingSyncPerformer.finishSynchronization()");
    try {
      // Sends the queued files and commits. An interruption is printed and not rethrown, while an
      // IOException propagates to the caller.
      transaction.uploadAndCommit();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

  }

  public TransactionInterface getTransaction() {
    return transaction;
  }

  public static void refreshProject(IProject project, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.echo("Refreshing project " + project.getName() + "...");
    // Refreshes to infinite depth, so files changed on disk outside Eclipse are visible to the
    // exists() checks and visitors that run next.
    project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
  }
}
