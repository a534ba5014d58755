/*
 * Keeps a non-blocking per-project flag so that at most one synchronization runs per project at a
 * time. The flag is stored as an Eclipse session property and guarded by one static monitor.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class ProjectLock {
  private static final Object PROJECT_LOCK_LOCK = new Object();
  private static final QualifiedName QN_PROJECT_LOCK 
    = new QualifiedName("org.zeroturnaround.eclipse.remoting", "projectLock");
  
  /**
   * @return true if there is no locking attribute previously set for the project 
   */
  public static boolean getProjectBuildLock(IProject project) {
    try {
      // The check and the set happen under one monitor, so two threads can't both read null and
      // both take the lock.
      synchronized (PROJECT_LOCK_LOCK) {
        Object lock = project.getSessionProperty(QN_PROJECT_LOCK);
        if (lock == null) {
          project.setSessionProperty(QN_PROJECT_LOCK, new Object());
          return true;
        } else {
          return false;
        }
      }
    } catch (CoreException e) {
      // If the property can't be read or written, the caller is still told to go ahead.
      return true;
    }
  }
  
  public static void releaseProjectBuildLock(IProject project) {
    synchronized (PROJECT_LOCK_LOCK) {
      try {
        // Clearing the property to null lets the next getProjectBuildLock call succeed.
        project.setSessionProperty(QN_PROJECT_LOCK, null);
      } catch (CoreException e) {}
    }
  }
}
