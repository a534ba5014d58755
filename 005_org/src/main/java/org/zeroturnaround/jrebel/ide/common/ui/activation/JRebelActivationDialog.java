/*
 * Builds the modal activation dialog: a tabbed pane whose panels TabsController creates, and a row
 * of three buttons. The buttons take their text, enabled and visible state from
 * ActivationButtonActions models. The dialog registers itself as the models' listener, so when a
 * panel changes a model and fires the event, onButtonsChanged copies the new state into the
 * buttons. Closing the window or pressing ESC passes the license tracker to
 * onActivationDialogClosed, which may post a single licensing notification.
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
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelActivationDialog extends JRAbstractDialog implements ActivationButtonActions.Listener {

  private static final long serialVersionUID = 8540167344407453921L;
  private final static JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  private final Controller controller;
  private ActivationButtonActions buttonActions;
  private ActivationButton defaultButton;
  private ActivationButton closeButton;
  private ActivationButton alternativeButton;
  private TabsController tabsController;

  private final boolean tryJrebelTabAdded;

  protected JTabbedPane tabbedPanel;

  public JRebelActivationDialog(Frame parent, Controller controller, LicensingStatus licensingStatus) {
    this(parent, controller, licensingStatus, -1);
  }

  /**
   * Order matters: initComponents must create tabbedPanel before TabsController receives it, the
   * buttons must exist before any panel fires a button change, and postInit runs last, once the
   * button panel is in place. The two-argument constructor passes -1 as forceTabIndex.
   */
  public JRebelActivationDialog(Frame parent, final Controller controller, LicensingStatus licensingStatus, int forceTabIndex) {
    super(parent);

    initComponents();

    setResizable(false);
    Assertions.assertNotNull("Controller must not be null", controller);
    this.controller = controller;

    // The close action disposes the dialog; in the IDEContextType.NETBEANS context it first calls
    // the controller's configuration handler.
    buttonActions = new ActivationButtonActions(this, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (IDEContextType.NETBEANS.equals(controller.getIDEContext())) {
          controller.onJRebelConfigurationButtonClick();
        }
        dispose();
      }
    });

    defaultButton = new ActivationButton(buttonActions.defaultAction);
    closeButton = new ActivationButton(buttonActions.closeAction);
    alternativeButton = new ActivationButton(buttonActions.alternativeAction);

    tabsController = new TabsController(tabbedPanel, licensingStatus, buttonActions, controller);
    tabsController.forceTabIndex(forceTabIndex);
    // createPanels reports whether a trial tab was added, and hasTryJRebelTab returns that result.
    tryJrebelTabAdded = tabsController.createPanels();

    tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
    this.add(tabbedPanel);

    setTitle("Activate JRebel");

    // Add button panel
    this.add(createButtonPanel(), BorderLayout.SOUTH);

    tabsController.postInit();
  }

  public boolean hasTryJRebelTab() {
    return tryJrebelTabAdded;
  }

  /**
   * The windowClosed listener runs the closing notification after dispose; with APPLICATION_MODAL,
   * setVisible(true) blocks the caller until the dialog is hidden.
   */
  public void showDialog() {
    pack();
    setLocationRelativeTo(null);
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        onActivationDialogClosed(tabsController.getLicenseTracker(), controller.getIDEContext());
        super.windowClosed(e);
      }
    });
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    setVisible(true);
  }

  @Override
  public void dispose() {
    try {
      if (tabsController != null)
        tabsController.cleanup();
    } catch (Exception e) {
      log.error(e);
    }
    super.dispose();
  }

  private void initComponents() {

    tabbedPanel = new JTabbedPane();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(false);

    tabbedPanel.setBorder(null);

    getContentPane().add(tabbedPanel, java.awt.BorderLayout.CENTER);

    pack();
  }

  public void setLicensingStatus(Either<String, Licensing.SDKLicenseInfo> result) {
    tabsController.setLicensingStatus(result);
  }

  public void setLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setLicensingStatus(licensingStatus);
  }

  /**
   * Picks at most one message, in this order. For NETBEANS or IDEA contexts with an activated
   * license, it points to the startup settings. Otherwise, for a trial or a first-time license, it
   * gives a link that WebLink builds for the context. Otherwise, for a renewed license, it gives a
   * thank-you. The message is sent once in the LICENSING area at INFO level; if no case applies,
   * nothing is sent.
   */
  public static void onActivationDialogClosed(LicenseChangeTracker licenseTracker, IDEContextType ide) {
    MessageProducer message = null;
    if ((IDEContextType.NETBEANS.equals(ide) || IDEContextType.IDEA.equals(ide)) && licenseTracker.isLicenseActivated()) {
      message = new HtmlMessageProducer("<html><head><title>JRebel activated</title></head><body>Next:" + "  "
        + "Verify your <a href=\"#options\">JRebel startup settings.</a></body></html>");
    } else if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
      message = new HtmlMessageProducer("<html><head><title>JRebel activated</title></head><body>Next: <a href=\""
        + WebLink.getWhatNextLink(ide) + "\">Run application server with JRebel agent.</a></body></html>");
    } else if (licenseTracker.isLicenseRenewed()) {
      message = new HtmlMessageProducer(
        "<html><head><title>JRebel activated</title></head><body>Thanks for being our customer. You rock!</body></html>");
    }
    if (message != null) {
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.INFO).setMessage(message).send();
    }
  }

  /**
   * Right-aligned flow that keeps the order of adding, so the default button sits at the far right
   * with the close button to its left.
   */
  private JPanel createButtonPanel(){
    JPanel buttonPanel = new JPanel(
        new FlowLayout(){{
          this.setAlignment(FlowLayout.RIGHT);
        }});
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

  /**
   * Reads the listener from its model at click time, so a model whose listener is reassigned needs
   * no new registration; a null listener makes the click do nothing.
   */
  private class ActivationButton extends JButton {

    private static final long serialVersionUID = 5999653974299995340L;

    private final ActivationButtonActions.ActivateButtonAction activationAction;

    public ActivationButton(ActivationButtonActions.ActivateButtonAction action) {
      this.activationAction = action;
      super.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          ActionListener listener = activationAction.getListener();
          if (listener != null) {
            listener.actionPerformed(e);
          }
        }
      });
    }

    public void onButtonChanged() {
      super.setText(activationAction.getName());
      super.setEnabled(activationAction.isEnabled());
      super.setVisible(activationAction.isVisible());
    }
  }

  /**
   * Combines what the three panel types need with what the dialog itself uses: trial availability,
   * the IDE context and the configuration button handler.
   */
  public static interface Controller extends JRebelTrialOnlineActivationPanel.Controller, JRebelTrialOfflineActivationPanel.Controller,
    JRebelLicenseActivationPanel.Controller {
    boolean isTrialRegistrationAvailable();

    IDEContextType getIDEContext();

    void onJRebelConfigurationButtonClick();
  }

  @Override
  public void onESCKeyPressing(ActionEvent e) {
	  onActivationDialogClosed(tabsController.getLicenseTracker(), controller.getIDEContext());
	  this.setVisible(false);
  }
}
