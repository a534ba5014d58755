/*
 * A modal dialog for activating a license, made of a tab pane and a row of three buttons.
 * TabsController creates and switches the tab panels, and ActivationButtonActions supplies the
 * button actions. The constructor wires actions, buttons and tabs in a fixed order. showDialog
 * shows the dialog and blocks until it closes, and closing sends a follow-up notification chosen
 * from the LicenseChangeTracker's record. Licensing results given to the dialog are forwarded to
 * TabsController. The dialog is ActivationButtonActions' listener, and onButtonsChanged copies
 * each action's state onto its button. Disposing unregisters the tabs controller from license
 * change events.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelActivationDialog extends JDialog implements ActivationButtonActions.Listener {

  private static final long serialVersionUID = 8540167344407453921L;
  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * Callbacks the panels need, plus whether online trial registration can be offered, which
   * TabsController uses to choose the first tab's panel.
   */
  public interface Controller extends JRebelTrialOnlineActivationPanel.Controller, JRebelTrialOfflineActivationPanel.Controller,
      JRebelLicenseActivationPanel.Controller {
    boolean isTrialRegistrationAvailable();

    @Override
    IDEContextType getIDEContext();
  }

  private final Controller controller;
  private ActivationButtonActions buttonActions;
  private ActivationButton defaultButton;
  private ActivationButton closeButton;
  private ActivationButton alternativeButton;
  private TabsController tabsController;

  public JRebelActivationDialog(Frame parent, Controller controller, LicensingStatus licensingStatus) {
    this(parent, controller, licensingStatus, -1);
  }

  /**
   * A forceTabIndex of -1 keeps TabsController's own tab choice; any other value selects that tab.
   */
  public JRebelActivationDialog(Frame parent, Controller controller, LicensingStatus licensingStatus, int forceTabIndex) {
    super(parent);

    // Must run first because it creates tabbedPanel, which TabsController is given below.
    initComponents();
    setResizable(false);

    Assertions.assertNotNull("Controller must not be null", controller);
    this.controller = controller;
    // The listener passed here disposes the dialog when ActivationButtonActions invokes it, which
    // also unregisters the tabs controller.
    buttonActions = new ActivationButtonActions(this, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    defaultButton = new ActivationButton(buttonActions.defaultAction);
    closeButton = new ActivationButton(buttonActions.closeAction);
    alternativeButton = new ActivationButton(buttonActions.alternativeAction);
    tabsController = new TabsController(tabbedPanel, licensingStatus, buttonActions, controller);
    // The forced index is set before createPanels, because createPanels reads it when choosing the
    // selected tab.
    tabsController.forceTabIndex(forceTabIndex);
    tabsController.createPanels();
    tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
    add(tabbedPanel);

    setTitle(TabsController.TITLE_LABEL);

    add(createButtonPanel(), BorderLayout.SOUTH);

    // Runs after the panels and buttons exist, so the first panel's onPanelDisplayed sees a
    // complete dialog.
    tabsController.postInit();
  }

  public void showDialog() {
    pack();
    setLocationRelativeTo(null);
    // windowClosed fires after dispose, whether it came from DISPOSE_ON_CLOSE or the close
    // listener. By then the tracker holds what changed while the dialog was open.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        onActivationDialogClosed(tabsController.getLicenseTracker(), controller.getIDEContext());
        super.windowClosed(e);
      }
    });
    // Application modal, so setVisible blocks the caller until the dialog is closed.
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    setVisible(true);
  }

  @Override
  public void dispose() {
    // The null check covers dispose being reached before the constructor has set tabsController. A
    // failing cleanup is only logged, so super.dispose still runs and the window is released.
    try {
      if (tabsController != null) {
        tabsController.cleanup();
      }
    } catch (Exception e) {
      log.error(e);
    }

    super.dispose();
  }

  protected JTabbedPane tabbedPanel;

  private void initComponents() {//GEN-BEGIN:initComponents
    tabbedPanel = new JTabbedPane();

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setResizable(false);

    tabbedPanel.setBorder(null);
    getContentPane().add(tabbedPanel, BorderLayout.CENTER);

    pack();
  }//GEN-END:initComponents

  public void setLicensingStatus(Either<String, Licensing.SDKLicenseInfo> result) {
    tabsController.setLicensingStatus(result);
  }

  public void setLicensingStatus(final LicensingStatus licensingStatus) {
    tabsController.setLicensingStatus(licensingStatus);
  }

  public static void onActivationDialogClosed(LicenseChangeTracker licenseTracker, IDEContextType ide) {
    MessageProducer message = null;
    // A trial activation or a first-time license is checked before a renewal. If neither happened,
    // no notification is sent.
    if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
      message = new HtmlMessageProducer(
          "<html><head><title>JRebel activated</title></head>" + "<body>Next: <a href=\""
              + WebLink.getWhatNextLink(ide) + "\">Run application server with JRebel agent.</a></body></html>");
    } else if (licenseTracker.isLicenseRenewed()) {
      message = new HtmlMessageProducer(
          "<html><head><title>JRebel activated</title></head>"
              + "<body>Thanks for being our customer. You rock!</body></html>");
    }
    if (message != null) {
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.INFO).setMessage(message)
          .send();
    }
  }

  private JPanel createButtonPanel() {
    FlowLayout layout = new FlowLayout();
    layout.setAlignment(FlowLayout.RIGHT);
    JPanel buttonPanel = new JPanel(layout);
    // With right alignment the buttons read alternative, close, default, so the default button
    // sits at the far right.
    buttonPanel.add(alternativeButton);
    buttonPanel.add(closeButton);
    buttonPanel.add(defaultButton);
    return buttonPanel;
  }

  @Override
  public void onButtonsChanged() {
    defaultButton.onButtonChanged();
    closeButton.onButtonChanged();
    alternativeButton.onButtonChanged();
  }

  private class ActivationButton extends JButton {

    private static final long serialVersionUID = 5999653974299995340L;
    private final ActivationButtonActions.ActivateButtonAction activationAction;

    public ActivationButton(ActivationButtonActions.ActivateButtonAction action) {
      this.activationAction = action;
      super.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The listener is fetched at click time, so one set on the action after construction
          // still applies; with none set, the click does nothing.
          ActionListener listener = activationAction.getListener();
          if (listener != null) {
            listener.actionPerformed(e);
          }
        }
      });
    }

    public void onButtonChanged() {
      // Copies text, enabled state and visibility from the action each time onButtonsChanged runs.
      super.setText(activationAction.getName());
      super.setEnabled(activationAction.isEnabled());
      super.setVisible(activationAction.isVisible());
    }
  }

}
