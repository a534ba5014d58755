package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.DialogWrapper;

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
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationButtonActions;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

/**
 * Modal activation dialog that shows the activation tabs and three dialog buttons. The action
 * behind each button is reassigned whenever ActivationButtonActions reports a change.
 */
public class IdeaJRebelActivationDialog extends DialogWrapper implements ActivationButtonActions.Listener {

  private static final Log log = Log.getInstance(IdeaJRebelActivationDialog.class);

  private ActivationButton defaultAction;
  private ActivationButton closeAction;
  private ActivationButton alternativeAction;

  private TabsController tabsController;
  
  protected JTabbedPane tabbedPanel;

  public IdeaJRebelActivationDialog(Frame owner, final JRebelActivationDialog.Controller controller, LicensingStatus licensingStatus, int forceTabIndex) {
    super(owner, true);

    Assertions.assertNotNull("Controller must not be null", controller);

    // This closes the dialog before the controller is told, so the configuration screen opens
    // after this dialog is gone.
    ActionListener configurationActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
        doCancelAction();
        controller.onJRebelConfigurationButtonClick();
      }
    };

    // disposeDialog goes through this dialog's dispose, so tab cleanup runs as well.
    ActivationButtonActions buttonActions = new ActivationButtonActions(false, this,configurationActionListener) {
      public void disposeDialog() {
        IdeaJRebelActivationDialog.this.dispose();
      }
    };

    // These are created before init(), because init() calls createActions, which returns them.
    defaultAction = new ActivationButton(buttonActions.defaultAction);
    closeAction = new ActivationButton(buttonActions.closeAction);
    alternativeAction = new ActivationButton(buttonActions.alternativeAction);

    tabbedPanel = new JTabbedPane();
    // This must exist before init(), because createCenterPanel uses it during init().
    tabsController = new TabsController(tabbedPanel, licensingStatus, buttonActions, controller);
    tabsController.forceTabIndex(forceTabIndex);

    setTitle("Activate JRebel");
    setResizable(false);

    // init() calls createCenterPanel, createActions and createJButtonForAction, so every field
    // they use is set above.
    super.init();
    
    // Runs only after the panels and buttons have been built.
    tabsController.postInit();
  }

  /**
   * From DialogWrapper
   */
  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    tabsController.createPanels();
    return tabbedPanel;
  }

  @Override
  public void dispose() {
    // Cleanup errors are only logged, so super.dispose always runs. The null check covers a
    // dispose before the constructor assigned the controller.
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

  public void setLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setLicensingStatus(licensingStatus);
  }

  /**
   * From ActivationButtonActions.Listener
   */
  @Override
  public void onButtonsChanged() {

    // Visible actions are packed into the leading slots in the order default, close, alternative.
    // Hidden actions fill the rest. Example: if only close and alternative are visible, the
    // default slot gets close, the close slot gets alternative, and the alternative slot gets the
    // hidden default.
    LinkedList<ActivationButtonActions.ActivateButtonAction> visibleActions = new LinkedList<ActivationButtonActions.ActivateButtonAction>();
    LinkedList<ActivationButtonActions.ActivateButtonAction> hiddenActions = new LinkedList<ActivationButtonActions.ActivateButtonAction>();

    // button ordering scheme: default action, close action and alternative action
    ActivationButton[] buttonsRightToLeft = new ActivationButton[]{defaultAction, closeAction, alternativeAction};

    // collect visible actions and hide hidden ones
    for (ActivationButton button : buttonsRightToLeft) {
      if (button.action.isVisible()) {
        if (button.button != null) {
          // Sets the text from the slot's current action. updateButton below then sets the name of
          // the action that ends up in this slot.
          button.button.setText(button.action.getName());
        }
        visibleActions.addLast(button.action);
      } else {
        if (button.button != null) {
          button.button.setText("");
        }
        hiddenActions.addLast(button.action);
      }
    }

    // order the buttons according to the button ordering scheme
    for (ActivationButton button : buttonsRightToLeft) {
      // There are three actions and three slots, so visible plus hidden always totals three. pop
      // therefore never runs on an empty list.
      if (!visibleActions.isEmpty()) {
        button.updateButton(visibleActions.pop());
      } else {
        button.updateButton(hiddenActions.pop());
      }
    }
  }

  /**
   * From DialogWrapper
   */
  @Override
  protected JButton createJButtonForAction(Action action) {
    JButton button = super.createJButtonForAction(action);
    // Links the JButton back to its ActivationButton so that later updateButton calls can change
    // it. Buttons whose action is hidden start out invisible.
    if (action instanceof ActivationButton) {
      ActivationButton activationButton = ((ActivationButton) action);
      activationButton.button = button;
      if (!activationButton.action.isVisible()) {
        button.setVisible(false);
      }
    }
    return button;
  }

  /**
   * From DialogWrapper
   */
  @NotNull
  protected Action[] createActions() {
    // This is the reverse of the order used in onButtonsChanged.
    Action[] actions = new Action[]{alternativeAction, closeAction, defaultAction};
    if (actions == null) {
       throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/talnolio/javarebel/idea/plugin/settings/IdeaJRebelActivationDialog", "createActions"));
    }
    return actions;
  }

  /**
   * A dialog action whose underlying ActivateButtonAction can be swapped. It keeps its JButton
   * once one has been created.
   */
  private class ActivationButton extends DialogWrapperAction {

    private JButton button;
    public ActivationButtonActions.ActivateButtonAction action;

    private ActivationButton(ActivationButtonActions.ActivateButtonAction action) {
      super(action.getName());
      this.action = action;
      setEnabled(action.isEnabled());
    }

    /**
     * From DialogWrapperAction
     */
    protected void doAction(ActionEvent e) {
      ActionListener listener = action.getListener();
      // With no listener, a click does nothing.
      if (listener != null) {
        listener.actionPerformed(e);
      }

    }

    public void updateButton(ActivationButtonActions.ActivateButtonAction newAction) {
      this.action = newAction;
      // Before the JButton exists, only the action is swapped. Name, enabled state and visibility
      // are applied only once createJButtonForAction has linked the button.
      if (button != null) {
        putValue(Action.NAME, action.getName());
        setEnabled(action.isEnabled());
        button.setVisible(action.isVisible());
      }
    }

  }

}
