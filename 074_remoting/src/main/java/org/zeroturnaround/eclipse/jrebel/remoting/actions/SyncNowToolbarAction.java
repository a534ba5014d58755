/*
 * Toolbar pulldown for remoting synchronization. Clicking the button synchronizes every workspace
 * project that ProjectHelper reports as a remoting project, through a new SyncNowAction. The
 * dropdown has one entry per such project, and each entry synchronizes only its own project. The
 * menu is refilled each time it is shown, so the project list stays current.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

public class SyncNowToolbarAction implements IWorkbenchWindowPulldownDelegate {


  private Menu menu;
  
  /**
   * @see IWorkbenchWindowActionDelegate#run(IAction)
   */
  public void run(IAction action) {
    SyncNowAction syncAction = new SyncNowAction();
    // Throwaway action that takes the enablement set by selectionChanged, so the toolbar button is
    // not disabled by it; run still gets the real action.
    IAction dummy = new Action() { };
    syncAction.selectionChanged(dummy, new StructuredSelection(getRemotingProjects()));
    syncAction.run(action);
  }
  
  /**
   * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
   */
  public void init(IWorkbenchWindow window) {
  }

  /**
   * @see IWorkbenchWindowActionDelegate#selectionChanged(IAction, ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
  }

  /**
   * Disposes the previous menu before building the new one, so each delegate keeps only one live
   * menu.
   */
  public Menu getMenu(Control parent) {
    // Dispose old
    setMenu(new Menu(parent));
    fillMenu(menu);
    initMenu();
    return menu;
  }
  
  protected void fillMenu(Menu menu) {
    IProject[] remotingProjects = getRemotingProjects();
    // Shows a disabled placeholder instead of an empty menu.
    if (remotingProjects.length == 0) {
      MenuItem mi = new MenuItem(menu, SWT.PUSH);
      mi.setEnabled(false);
      mi.setText("No JRebel Remoting projects found");
    }
    // Each entry creates its own SyncNowAction with a one-project selection.
    for (final IProject project : remotingProjects) {      
      IAction action = new Action("Synchronize: " + project.getName()) { 
        @Override
        public void run() {
          SyncNowAction syncAction = new SyncNowAction();
          syncAction.selectionChanged(this, new StructuredSelection(project));
          syncAction.run(this);
        }
      };
      addToMenu(menu, action);
    }
  }

  private void addToMenu(Menu menu, IAction action) {
    ActionContributionItem item = new ActionContributionItem(action);
    // Index -1 appends the item at the end of the menu.
    item.fill(menu, -1);
  }
  
  /**
   * Filters all workspace projects through ProjectHelper's remoting check.
   */
  private IProject[] getRemotingProjects() {
    IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    List<IProject> remotingProjects = new ArrayList<IProject>();
    for (IProject project : allProjects) {
      if (ProjectHelper.isJRebelRemotingProject(project)) {
        remotingProjects.add(project);
      }
    }
    return remotingProjects.toArray(new IProject[remotingProjects.size()]);
  }

  /**
   * Disposes and refills the items on every show, so the list follows workspace changes.
   */
  private void initMenu() {
    menu.addMenuListener(new MenuAdapter() {
      public void menuShown(MenuEvent e) {
        Menu m = (Menu)e.widget;
        MenuItem[] items = m.getItems();
        for (int i = 0; i < items.length; i++) {
          items[i].dispose();
        }
        fillMenu(m);
      }
    });
  }
  
  private void setMenu(Menu menu) {
    if (this.menu != null) {
      this.menu.dispose();
    }
    this.menu = menu;
  }

  /**
   * @see IWorkbenchWindowActionDelegate#dispose()
   */
  public void dispose() {
    // Disposes the current menu and clears the field.
    setMenu(null);
  }


  
}
