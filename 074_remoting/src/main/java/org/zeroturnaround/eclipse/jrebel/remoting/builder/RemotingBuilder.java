/*
 * Eclipse incremental builder that pushes project changes to the remote side on each build, for
 * JRebel remoting projects that have sync on build enabled. Under the ProjectLock it shares with
 * ManualBuilder, it refreshes the project and has a RemotingSyncPerformer begin a transaction. It
 * then fills that transaction through RemotingResourceVisitor for every file or
 * RemotingDeltaVisitor for changed files only, and uploads and commits it. A full build, the
 * forceFullSync property or a missing delta sends everything.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class RemotingBuilder extends IncrementalProjectBuilder {
  public static final String BUILDER_ID = "org.zeroturnaround.eclipse.remoting.remotingBuilder";
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.internal.events.InternalBuilder#build(int, java.util.Map,
   * org.eclipse.core.runtime.IProgressMonitor)
   */
  @SuppressWarnings("rawtypes")
  protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
    try {
    IProject project = getProject();
    
    // Non-remoting projects, and projects with sync on build turned off, are skipped before the
    // lock is touched.
    if (!ProjectHelper.isJRebelRemotingProject(project)) {
      return null;
    }

    if (!new RemotingProject(project).isSyncOnBuildEnabled()) {
      return null;
    }

    if (ProjectLock.getProjectBuildLock(project)) {
      try {
        RemotingConsole.echo("Starting synchronization for project: " + project.getName());
        
        RemotingSyncPerformer.refreshProject(project, monitor);
    
        // A missing remoting configuration surfaces as IllegalArgumentException from the
        // RemotingSyncPerformer constructor. It is only echoed to the console, so the Eclipse
        // build itself does not fail.
        synchronizeProject(kind, project, monitor);
      } catch (IllegalArgumentException e) {
        RemotingConsole.echo(e.getMessage());
      } finally {
        ProjectLock.releaseProjectBuildLock(project);
      }
    } else {
      RemotingConsole.echo("Skipping synchronization because one is already in progress for project: " + project.getName());
    }
    
    } catch(CoreException ce) {
      throw ce; // just re-throw
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Returning null asks Eclipse for no deltas of other projects on later builds.
    return null;
  }

  private void synchronizeProject(int kind, IProject project, IProgressMonitor monitor) throws InterruptedException, CoreException, IOException {
    RemotingSyncPerformer performer = new RemotingSyncPerformer(new RemotingProject(project));
    if (performer.initSynchronization(monitor)) {
      boolean forceFullSync = Boolean.parseBoolean(JRebelConfiguration.getDefault()
        .getCustomProperty("rebel.remoting.forceFullSync"));
      
      RemotingConsole.trace("rebel.remoting.forceFullSync=" + forceFullSync);
      
      // Example: an auto build with forceFullSync unset takes the delta branch, while the same
      // build with forceFullSync=true sends every file as modified.
      if (kind == FULL_BUILD || forceFullSync) {
        // Get full sync
        fullBuild(performer, monitor);
      } else {
        // Get differential sync
        IResourceDelta delta = getDelta(getProject());
        // Eclipse gives no delta when this builder has no previous build state to compare against,
        // so the whole project is sent instead.
        if (delta == null) {
          fullBuild(performer, monitor);
        } else {
          incrementalBuild(delta, performer, monitor);
        }
      }
      
      // Reached only after a successful init; the files queued by either visitor are uploaded and
      // committed as one transaction.
      performer.finishSynchronization(monitor);
    }
  }
  
  protected void fullBuild(RemotingSyncPerformer performer, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.trace("fullBuild");
    // Every resource under the project is visited, because the visitor always returns true.
    getProject().accept(new RemotingResourceVisitor(performer.getTransaction()));
  }

  protected void incrementalBuild(IResourceDelta delta, RemotingSyncPerformer performer, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.trace("incrementalBuild");
    delta.accept(new RemotingDeltaVisitor(performer.getTransaction()));
  }
}
