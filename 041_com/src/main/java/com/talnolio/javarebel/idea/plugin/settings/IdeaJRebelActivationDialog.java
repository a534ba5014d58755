/*
 * Modal IDE dialog around the shared JRebel activation UI. The constructor builds
 * ActivationButtonActions, wraps three of its actions in ActivationButton adapters, and creates
 * the tabbed pane driven by TabsController. It then calls init, which in DialogWrapper builds the
 * content through createCenterPanel and the buttons through createActions, and only after that
 * runs postInit. When the actions change, onButtonsChanged reassigns actions among the three fixed
 * Swing buttons. Closing notifies JRebelActivationDialog first, and dispose cleans up the tabs
 * controller.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBTabbedPane;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationButtonActions;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

/**
 * JRebel activation dialog.
 * 
 */
public class IdeaJRebelActivationDialog extends DialogWrapper implements ActivationButtonActions.Listener {

  /**
   * Logger instance.
   */
  private static Log log = LoggerManager.getInstance().getLogger("License");

  /**
   * The three wrappers keep fixed button positions. Only the action each one shows changes, in
   * onButtonsChanged.
   */
  private ActivationButtonActions buttonActions;
  private ActivationButton defaultAction;
  private ActivationButton closeAction;
  private ActivationButton alternativeAction;

  /**
   * The tabs controller facade.
   */
  private TabsController tabsController;

  /**
   * JRebel activation dialog's tabbed panel.
   */
  protected JTabbedPane tabbedPanel;

  /**
   * Creates the modal activation dialog and its tabs.
   */
  public IdeaJRebelActivationDialog(Frame parent, JRebelActivationDialog.Controller controller,
          LicensingStatus licensingStatus, int forceTab) {
    // The true argument makes the dialog modal.
    super(parent, true);
    Assertions.assertNotNull("Controller must not be null", controller);
    // Close requests from the shared actions go through doCancelAction, so the closing
    // notification is sent however the dialog is closed.
    buttonActions = new ActivationButtonActions(this, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doCancelAction();
      }
    });
    // The wrappers must exist before init, because createActions returns them while init runs.
    defaultAction = new ActivationButton(buttonActions.defaultAction);
    closeAction = new ActivationButton(buttonActions.closeAction);
    alternativeAction = new ActivationButton(buttonActions.alternativeAction);
    // The pane and controller must exist before init, because createCenterPanel uses both.
    tabbedPanel = new JBTabbedPane();
    tabsController = new TabsController(tabbedPanel, licensingStatus, buttonActions, controller);
    tabsController.forceTabIndex(forceTab);
    setTitle("Activate JRebel"); //$NON-NLS-1$
    setResizable(false);
    super.init();
    // postInit runs only after init has created the panels.
    tabsController.postInit();
  }

  /**
   * Creates the tab panels.
   * 
   * @return the tabbed panel.
   */
  @Nullable
  protected JComponent createCenterPanel() {
    tabsController.createPanels();
    return tabbedPanel;
  }

  /**
   * Disposes JRebel Plugin's UI components.
   */
  public void dispose() {
    // A cleanup failure is logged so that super.dispose still releases the dialog.
    try {
      if (tabsController != null) {
        tabsController.cleanup();
      }
    } catch (Exception e) {
      log.error(e);
    }
    super.dispose();
  }

  public void showDialog() {
    show();
  }

  public void doCancelAction() {
    try {
      // A failed notification is logged and the dialog still closes.
      JRebelActivationDialog.onActivationDialogClosed(tabsController.getLicenseTracker(), IDEContextType.IDEA);
    } catch (Exception e) {
      log.error(e);
    }
    super.doCancelAction();
  }

  public void setLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setLicensingStatus(licensingStatus);
  }

  /**
   * Gives visible actions to wrappers in defaultAction, closeAction, alternativeAction order, and
   * the hidden ones go to the rest. For example, if the default action is hidden and the other two
   * are visible, the default wrapper gets close, the close wrapper gets alternative, and the
   * alternative wrapper gets default, now hidden. The three wrappers always hold the same three
   * actions between them, so the two lists add up to three and pop never runs out.
   */
  public void onButtonsChanged() {
    LinkedList<ActivationButtonActions.ActivateButtonAction> visible = new LinkedList<ActivationButtonActions.ActivateButtonAction>();
    LinkedList<ActivationButtonActions.ActivateButtonAction> hidden = new LinkedList<ActivationButtonActions.ActivateButtonAction>();

    ActivationButton[] rightToLeftButtons = new ActivationButton[] { defaultAction, closeAction, alternativeAction };
    for (ActivationButton show : rightToLeftButtons) {
      if (show.action.isVisible()) {
        visible.addLast(show.action);
      } else {
        hidden.addLast(show.action);
      }
    }

    for (ActivationButton button : rightToLeftButtons) {
      if (!visible.isEmpty()) {
        button.updateButton(visible.pop());
      } else {
        button.updateButton(hidden.pop());
      }
    }
  }

  @Override
  protected JButton createJButtonForAction(Action action) {
    // Stores the created JButton in its wrapper so updateButton can later change its visibility. A
    // button whose action starts invisible is hidden at once.
    JButton jButton = super.createJButtonForAction(action);
    if (action instanceof ActivationButton) {
      ActivationButton jrebelAction = (ActivationButton) action;
      jrebelAction.button = jButton;
      if (!jrebelAction.action.isVisible()) {
        jButton.setVisible(false);
      }
    }
    return jButton;
  }

  @NotNull
  protected Action[] createActions() {
    // Array order runs the opposite way to rightToLeftButtons, so in a left-to-right button row
    // the default action ends up rightmost.
    Action[] actions = { alternativeAction, closeAction, defaultAction };
    return actions;
  }

  /**
   * Adapter that lets the IDE dialog show a shared activation action. The action it shows can be
   * swapped at any time.
   */
  private class ActivationButton extends DialogWrapperAction {

    public ActivationButtonActions.ActivateButtonAction action;
    public JButton button;

    public ActivationButton(ActivationButtonActions.ActivateButtonAction action) {
      // Name and enabled state are copied only here. Later changes reach the button only through
      // updateButton.
      super(action.getName());
      this.action = action;
      super.setEnabled(action.isEnabled());
    }

    /**
     * Runs the listener of the action currently assigned, so a reassigned button runs its new
     * action. With no listener, a click does nothing.
     */
    protected void doAction(ActionEvent event) {
      ActionListener listener = action.getListener();
      if (listener != null) {
        listener.actionPerformed(event);
      }
    }

    public void updateButton(ActivationButtonActions.ActivateButtonAction action) {
      this.action = action;
      // Until createJButtonForAction has stored the button, only the action reference changes. The
      // name and enabled state stay as before.
      if (button != null) {
        super.putValue(Action.NAME, this.action.getName());
        super.setEnabled(this.action.isEnabled());
        button.setVisible(this.action.isVisible());
      }
    }
  }

}
