/*
 * Context-menu toggle that enables or disables remoting on one JRebel project. The selection must
 * resolve to exactly one project. Selection changes, part changes and run each refresh the check
 * mark, label and enablement from the project's current nature. run toggles through
 * RebelRemotingProvider, using the shell from setActivePart.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

public class ToggleNatureAction implements IObjectActionDelegate {

  private static final RebelLog log = RebelLog.getInstance(ToggleNatureAction.class);

  private ISelection selection;

  private Shell shell;
  
  public ToggleNatureAction() {
    super();
  }
  
  /**
   * @see IActionDelegate#run(IAction)
   */
  public void run(IAction action) {
    IProject project = getSelectedProject();

    // Only JRebel projects can toggle; for other projects the action is disabled.
    if (project != null && ProjectHelper.isJRebelProject(project)) {
      action.setEnabled(true);
      toggleNature(project);
    } else {
      action.setEnabled(false);
    }
    // Runs after the toggle, so the label and check mark show the new state.
    updateDescription(action);
  }

  private void toggleNature(IProject project) {
    // The new state is the opposite of the current remoting nature; a CoreException is logged, not
    // rethrown.
    boolean wasEnabled = ProjectHelper.isJRebelRemotingProject(project);
    log.debug("Toggling project's remoting nature to " + !wasEnabled);
    
    try {
      new RebelRemotingProvider().updateRemotingEnablement(project, !wasEnabled, shell, null);
    } catch (CoreException e) {
      RebelLog.log(e);
    }
  }

  /**
   * Enables the action for any single project, JRebel or not, because the JRebel check happens in
   * run; the text reads "Disable Remoting" while the nature is present.
   */
  private void updateDescription(IAction action) {
    IProject project = getSelectedProject();
    if (project != null) {
      boolean isRemotingProject = ProjectHelper.isJRebelRemotingProject(project);
      action.setChecked(isRemotingProject);
      action.setText(isRemotingProject ? "Disable Remoting" : "Enable Remoting");
      action.setEnabled(true);
    } else {
      action.setChecked(false);
      action.setEnabled(false);
    }
  }
  
  /**
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    updateDescription(action);
  }

  /**
   * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    // Keeps the shell of the last part that had a site; a null part leaves the previous shell in
    // place.
    if (targetPart != null && targetPart.getSite() != null) {
      shell = targetPart.getSite().getShell();
    }
    updateDescription(action);
  }

  /**
   * Returns a project only when exactly one selected element resolves to one. A second resolved
   * element, even for the same project, gives null, so selecting two projects disables the action.
   */
  private IProject getSelectedProject() {
    IProject project = null;
    if (selection instanceof IStructuredSelection) {
      for (Object element : ((IStructuredSelection)selection).toArray()) {
        IProject p = null;
        if (element instanceof IProject) {
          p = (IProject)element;
        } else if (element instanceof IAdaptable) {
          p = ((IAdaptable)element).getAdapter(IProject.class);
        }
        if (p != null) {
          if (project != null) {
            return null;
          } else {
            project = p;
          }
        }
      }
    }
    return project;    
  }
  
}
