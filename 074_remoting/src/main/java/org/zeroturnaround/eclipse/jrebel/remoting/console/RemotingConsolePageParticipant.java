/*
 * Adds this plugin's controls to a console page when it opens: a close button and three preference
 * toggles in the toolbar, plus a menu entry that opens the config center. init builds the actions
 * and places them. dispose must follow later so the toggles stop listening to the preference
 * store. Activation callbacks and adapters do nothing.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.part.IPageBookViewPage;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;

public class RemotingConsolePageParticipant implements IConsolePageParticipant {

  private RemotingDebugOutputAction debugOutputAction;

  private CloseConsoleAction closeAction;

  private ShowOnOutputAction showOnOutputAction;

  private ShowOnErrorAction showOnErrorAction;

  @Override
  public void init(IPageBookViewPage page, IConsole console) {

    // Each page gets its own action instances, so every page's toggles listen to the store
    // independently and stay in step with each other.
    closeAction = new CloseConsoleAction(console);
    debugOutputAction = new RemotingDebugOutputAction();
    showOnOutputAction = new ShowOnOutputAction();
    showOnErrorAction = new ShowOnErrorAction();
    IActionBars actionBars = page.getSite().getActionBars();
    configureToolBar(actionBars.getToolBarManager());
    configureMenu(actionBars.getMenuManager(), page.getSite().getShell());
  }

  /**
   * The debug toggle is prepended so it comes first in the output group, and the two show-on
   * toggles are appended after it.
   */
  private void configureToolBar(IToolBarManager mgr) {

    mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, closeAction);

    mgr.prependToGroup(IConsoleConstants.OUTPUT_GROUP, debugOutputAction);
    mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, showOnOutputAction);
    mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, showOnErrorAction);
  }

  private void configureMenu(IMenuManager mgr, final Shell shell) {
    // The ampersand marks C as the mnemonic letter of the menu label.
    mgr.add(new Action("Open &Config Center") {
      @Override
      public void run() {
        JRebelConfigCenterProxy.openConfigCenter();
      }
    });
  }

  @Override
  public void dispose() {
    // Only the preference toggles are disposed, since each removes its listener from the plugin
    // store; otherwise they would keep receiving events after the page closes.
    debugOutputAction.dispose();
    showOnOutputAction.dispose();
    showOnErrorAction.dispose();
  }

  @Override
  public void activated() {}

  @Override
  public void deactivated() {}

  @SuppressWarnings("rawtypes")
  @Override
  public Object getAdapter(Class adapter) {
    // Returning null means this participant supplies no adapters.
    return null;
  }

}
