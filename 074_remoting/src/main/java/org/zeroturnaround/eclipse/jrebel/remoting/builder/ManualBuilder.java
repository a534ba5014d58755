/*
 * Runs a user-triggered synchronization of one project to the remote side, and it always sends the
 * whole project rather than only changes. It first takes the per-project lock from ProjectLock,
 * then reads two custom JRebel properties that may reset the shared
 * EclipseRemotingClient.sessionId. Next it refreshes the workspace copy and drives a
 * RemotingSyncPerformer through init, a full visit and upload-and-commit. The lock is released in
 * a finally block, and a second call made while one is running only prints a skip message.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Configuration;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.eclipse.jrebel.remoting.EclipseRemotingClient;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class ManualBuilder {
  
  private final IProject project;
  private final RemotingProject remotingProject;
  
  public ManualBuilder(RemotingProject remotingProject) {
    this.project = remotingProject.getProject();
    this.remotingProject = remotingProject;
  }
  
  public void synchronizeProject(IProgressMonitor monitor) throws InterruptedException, CoreException {
    try {      
      // Returns false when another synchronization, manual or from RemotingBuilder, already holds
      // the same session-property lock for this project.
      if (ProjectLock.getProjectBuildLock(this.project)) {
        try {
          RemotingConsole.echo("Starting manual synchronization for project: " + project.getName());
          try {
            // A missing property parses as false, so neither option is on unless it is set to
            // "true".
            boolean enableExternalFolders = Boolean.parseBoolean(JRebelConfiguration.getDefault()
              .getCustomProperty("rebel.remoting.enableExternalFolders"));
            
            boolean forceFullSync = Boolean.parseBoolean(JRebelConfiguration.getDefault()
              .getCustomProperty("rebel.remoting.forceFullSync"));
            
            if(enableExternalFolders) {
              RemotingConsole.echo("rebel.remoting.enableExternalFolders is enabled");
            } 
            
            RemotingConsole.trace("rebel.remoting.forceFullSync=" + forceFullSync);
            
            if (enableExternalFolders || forceFullSync) {
              RemotingConsole.echo("Remoting full sync is enabled");
              // Either flag replaces the static session id with one stamped to the millisecond, so
              // each such run gets a fresh id.
              EclipseRemotingClient.sessionId = "Eclipse " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            }
          } catch (Exception e) {} //ignore
          
          // Failures reading the properties are swallowed above, so synchronization still goes
          // ahead. Refreshing first brings files changed outside Eclipse into the workspace before
          // they are visited.
          RemotingSyncPerformer.refreshProject(project, monitor);
          
          Configuration conf = remotingProject.getConf();
          // With no configuration nothing is sent, but the lock is still taken and released.
          if (conf != null) {
            RemotingSyncPerformer performer = new RemotingSyncPerformer(remotingProject);
            // initSynchronization returns false when no remote URL is set or the transaction
            // cannot begin, and then nothing is visited or committed.
            if (performer.initSynchronization(monitor)) {
              performer.fullBuild(project, monitor);              
              performer.finishSynchronization(monitor);
            }
          }
        } finally {
          ProjectLock.releaseProjectBuildLock(this.project);
        }
      } else {
        RemotingConsole.echo("Skipping synchronization because one is already in progress for project: " + project.getName());
      }
    } catch(CoreException ce) {
      throw ce; // just re-throw
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
