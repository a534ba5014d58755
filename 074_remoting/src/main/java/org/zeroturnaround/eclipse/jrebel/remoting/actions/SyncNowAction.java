/*
 * Context-menu action that synchronizes JRebel remoting projects with their servers on demand.
 * selectionChanged stores the selection and enables the action only for a remoting project. run
 * resolves the selected elements to projects, lets the user pick target servers when exactly one
 * project is selected, then passes the projects to a background job that runs a ManualBuilder for
 * each. setActivePart supplies the shell for the server dialog.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.dialog.ListMessageDialog;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.ManualBuilder;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.RemoteDeploymentURLsManager;

public class SyncNowAction implements IObjectActionDelegate {

  private static final RebelLog log = RebelLog.getInstance(SyncNowAction.class);

  /**
   * Last selection from selectionChanged; run reads it, so selectionChanged must be called first.
   */
  private ISelection selection;

  private Shell shell;

  public SyncNowAction() {
    super();
  }

  /**
   * @see IActionDelegate#run(IAction)
   */
  public void run(IAction action) {
    RemotingConsole.debug("Manually triggered JRebel remoting synchronization.");

    // Each element is either a project or adapts to one; elements that resolve to nothing are
    // dropped.
    if (selection instanceof IStructuredSelection) {
      List<IProject> projects = new ArrayList<IProject>();
      Iterator<?> it = ((IStructuredSelection)selection).iterator();
      for (Object element = null; it.hasNext();) {
        element = it.next();
        IProject project = null;
        if (element instanceof IProject) {
          project = (IProject)element;
        } else if (element instanceof IAdaptable) {
          project = ((IAdaptable)element).getAdapter(IProject.class);
        }
        action.setEnabled(project != null);

        if (project != null) {
          projects.add(project);
        }
      }
      
      // Server choice is offered only for a single project; with several projects each keeps its
      // current URL selection. A cancel or an empty choice stops the whole run.
      if (projects.size() == 1) {
        boolean cancelSelected = !askForEnabledURLs(projects.get(0));
        if(cancelSelected){
          return;
        }
      }
      
      if (!projects.isEmpty()) {
        synchronizeProjects(projects);
      }
    }
  }

  /**
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    IProject project = RebelXmlGenerator.getProjectFromSelection(selection);
    action.setEnabled(project != null && ProjectHelper.isJRebelRemotingProject(project));
  }

  /**
   * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    shell = targetPart.getSite().getShell();
  }

  /**
   * Names are joined with commas, for example "a, b", for the console message and the job title;
   * the work runs in a background Job.
   */
  private void synchronizeProjects(final List<IProject> projects) {
    
    StringBuilder buf = new StringBuilder();
    for (IProject project : projects) {
      if (buf.length() != 0) {
        buf.append(", ");
      }
      buf.append(project.getName());
    }
    final String projectNames = buf.toString();
    
    RemotingConsole.debug("Scheduling JRebel Remoting synchronization for projects: " + projectNames);

    Job job = new Job("Synchronizing JRebel Remoting projects: " + projectNames) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        // Records whether any project synchronized; a failure in one project is logged and the
        // loop moves on.
        boolean someSuccess = false;
        for (IProject project : projects) {
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
    
          try {            
            ManualBuilder synchronizer = new ManualBuilder(new RemotingProject(project));    
            synchronizer.synchronizeProject(monitor);         
            someSuccess = true;
          } catch (InterruptedException e) {
            return Status.CANCEL_STATUS;
          } catch (Exception e) {
            log.error("JRebel Remoting sychronization failed for project: " + project.getName(), e);
          }
        }
        // OK when at least one project succeeded, so three projects with one failure still report
        // OK; ERROR only when every project failed.
        if (someSuccess) {
          return Status.OK_STATUS;
        }       
        return new Status(IStatus.ERROR, "org.zeroturnaround.eclipse.remoting", 
                          "JRebel Remoting sychronization failed for projects: " + projectNames);
      }
    };
    job.schedule();
  }

  /**
   * Returns false to cancel synchronization. With fewer than two configured URLs it returns true
   * without a dialog. Otherwise it lists each configured URL with its label, preselects those also
   * in the effective list, and on confirmation stores the chosen ones as the project's selection.
   * Example: configured a, b, c with effective b preselects row 1.
   */
  private boolean askForEnabledURLs(IProject project) {
    RemotingProject remotingProject = new RemotingProject(project);
    URL[] configuredURLs = remotingProject.getConfiguredRemoteUrls();
    URL[] effectiveURLs = remotingProject.getRemoteUrls();
    
    // with at most one url there is nothing to select
    if(configuredURLs == null){
      configuredURLs = new URL[0];
    }
    if(configuredURLs.length<=1){
      return true;
    }
    
    if(effectiveURLs == null){
      effectiveURLs = new URL[0];
    }
    List<URL> effectiveURLsList = Arrays.asList(effectiveURLs);

    //select active ones:
    ArrayList<Integer> intList = new ArrayList<Integer>();
    for (int i = 0; i < configuredURLs.length; i++) {
      if (effectiveURLsList.contains(configuredURLs[i])) {
        intList.add(i);
      }
    }
    
    String[] columnNames = { "Label", "URL" };
    String[] externalForm = URLtoExternalFormString(configuredURLs);
    // One row per configured URL: its label from the shared URL manager, then its external form.
    String[][] values = new String[externalForm.length][columnNames.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = new String[] {RemoteDeploymentURLsManager.getInstance().getLabel(externalForm[i]), externalForm[i]};
    }
 
    ListMessageDialog popup = new ListMessageDialog(shell,"Select servers", "Select the servers where to synchronize the changes.", columnNames, values, ListMessageDialog.toPrimitive(intList.toArray(new Integer[0])));
    // Selected values come from column 1, the URL text, so they can be parsed back into URLs
    // below.
    popup.setResultColumnIndex(1);
   
    int answer = popup.open();
    Set<String> selectedValues = popup.getSelectedValues();
    
    // nothing selected, do nothing
    if(selectedValues.isEmpty()){
      return false;
    }
    
    // Any answer other than 0 counts as a cancel and leaves the stored URL selection unchanged.
    if(answer == 0){
      //set selected ones active:
      ArrayList<URL> selectedURLs = new ArrayList<URL>();
      for (String value : selectedValues) {
        try {
          selectedURLs.add(new URL(value));
        } catch (MalformedURLException e) {
          
        }
      }
      
      remotingProject.setRemoteUrlsSelection(selectedURLs.toArray(new URL[selectedURLs.size()]));  
    }else{
      return false;
    }
    
    return true;
  }
  
  private String[] URLtoExternalFormString(URL[] urls) {
    String[] ret = new String[urls.length];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = urls[i].toExternalForm();
    }
    
    return ret;
  }
}
