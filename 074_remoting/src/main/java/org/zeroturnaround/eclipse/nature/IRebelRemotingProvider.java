package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IObjectActionDelegate;

/**
 * What the remoting plug-in offers the core plug-in for a project: whether remoting is on, and its
 * project menu actions.
 */
public interface IRebelRemotingProvider {

  boolean isRemotingProject(IProject project);

  IObjectActionDelegate[] getProjectMenuItemDelegates();

  IRemotingProject getProjectAdapter(IProject project);

  void setSaveListener(SaveListener listener);

  /** Told of each rebel-remote.xml written. */
  interface SaveListener {
    void onSuccess(IPath savedFile);
  }
}
