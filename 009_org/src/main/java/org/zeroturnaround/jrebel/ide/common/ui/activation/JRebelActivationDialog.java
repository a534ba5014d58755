/*
 * Modal activation dialog that holds a tabbed set of activation panels above a row of three
 * buttons. TabsController builds and manages the tabs and updates the shared
 * ActivationButtonActions. Through onButtonsChanged it tells the dialog to copy each action's
 * name, enabled and visible state onto its button. dispose runs the controller's cleanup before it
 * closes the window.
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
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationButtonActions.ActivateButtonAction;

public class JRebelActivationDialog extends JRAbstractDialog implements ActivationButtonActions.Listener {

  private static final long serialVersionUID = 8540167344407453921L;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

  private ActivationButton defaultButton;

  private ActivationButton closeButton;

  private ActivationButton alternativeButton;

  private TabsController tabsController;

  public JRebelActivationDialog(Frame parent, @NotNull final Controller controller) {
    // -1 passes no forced tab, leaving the tab choice to TabsController.
    this(parent, controller, -1);
  }

  public JRebelActivationDialog(Frame parent, @NotNull final Controller controller, int forceTabIndex) {
    super(parent);
    initComponents();
    this.setResizable(false);

    // The listener is created before the actions object it must dispose, so it reads the object
    // through this holder. The null check covers a click that comes before set is called.
    final AtomicReference<ActivationButtonActions> actions = new AtomicReference<ActivationButtonActions>();
    final Product product = JRebelClientAdapter.getInstance().getClientSettings().getProduct();
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only on NetBeans does this button also save the startup setting and open the JRebel
        // configuration; for every product it then closes the dialog.
        if (Product.NETBEANS.equals(product)) {
          PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
          controller.onJRebelConfigurationButtonClick();
        }
        ActivationButtonActions acts = actions.get();
        if (acts != null) {
          acts.disposeDialog();
        }
      }
    };
    ActivationButtonActions buttonActions = new ActivationButtonActions(Product.STANDALONE.equals(product), this, listener) {
      @Override
      public void disposeDialog() {
        JRebelActivationDialog.this.dispose();
      }
    };
    actions.set(buttonActions);
    defaultButton = new ActivationButton(buttonActions.defaultAction);
    closeButton = new ActivationButton(buttonActions.closeAction);
    alternativeButton = new ActivationButton(buttonActions.alternativeAction);
    // initComponents must already have created tabbedPanel. The buttons must exist before
    // createButtonPanel, and createPanels runs before postInit.
    tabsController = new TabsController(tabbedPanel, buttonActions, controller, forceTabIndex);
    tabsController.createPanels();
    tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
    add(tabbedPanel);
    setTitle("Activate JRebel");
    add(createButtonPanel(), BorderLayout.SOUTH);
    tabsController.postInit();
  }

  public void showDialog() {
    pack();
    setLocationRelativeTo(null);
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        super.windowClosed(e);
      }
    });
    setVisible(true);
  }

  @Override
  public void dispose() {
    // Cleanup errors are logged and swallowed so super.dispose still runs and the window always
    // closes.
    try {
      if (tabsController != null) {
        tabsController.cleanup();
      }
    }
    catch(Exception e) {
      log.error(e);
    }
    super.dispose();
  }

  // Variables declaration - do not modify
  protected JTabbedPane tabbedPanel;

  private void initComponents() {

    tabbedPanel = new JTabbedPane();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // TOOLKIT_MODAL blocks input to every window of the same toolkit, not just the parent frame.
    setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
    setResizable(false);

    this.getContentPane().add(tabbedPanel, BorderLayout.CENTER);

    pack();
  }

  public void setLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setLicensingStatus(licensingStatus);
  }

  private JPanel createButtonPanel() {
    FlowLayout layout = new FlowLayout();
    layout.setAlignment(FlowLayout.RIGHT);
    JPanel buttonPanel = new JPanel(layout);
    // With right alignment this order leaves the default button at the far right.
    buttonPanel.add(alternativeButton);
    buttonPanel.add(closeButton);
    buttonPanel.add(defaultButton);
    return buttonPanel;
  }

  public void onButtonsChanged() {
    defaultButton.onButtonChanged();
    closeButton.onButtonChanged();
    alternativeButton.onButtonChanged();
  }

  static class ActivationButton extends JButton {
    private static final long serialVersionUID = 5999653974299995340L;

    private final ActivateButtonAction activationAction;

    private ActivationButton(ActivateButtonAction activationAction) {
      this.activationAction = activationAction;
      // The listener is fetched on each click rather than at construction, so the action can
      // change its listener later and the button follows.
      super.addActionListener((e) -> {
          ActionListener listener = activationAction.getListener();
          if (listener != null) {
            listener.actionPerformed(e);
          }
      });
    }

    /**
     * Copies the action's current name, enabled and visible state onto the button; the dialog
     * calls this for all three buttons when the actions change.
     */
    void onButtonChanged() {
      super.setText(activationAction.getName());
      super.setEnabled(activationAction.isEnabled());
      super.setVisible(activationAction.isVisible());
    }

  }

  public static interface Controller
      extends JRebelTrialOnlineActivationPanel.Controller, JRebelTrialOfflineActivationPanel.Controller, JRebelLicenseActivationPanel.Controller {

    void onJRebelConfigurationButtonClick();

  }

  @Override
  public void onESCKeyPressing(ActionEvent e) {
    // ESC only hides the dialog; dispose, and with it the tab cleanup, is not run here.
    this.setVisible(false);
  }

}
