/*
 * Builds a modal, fixed-size activation dialog made of a tabbed area driven by TabsController and
 * a right-aligned row of buttons from an ActivationPanelButtonManager. The constructor picks the
 * button set by product type and seeds the tabs with the last known licensing status. When that
 * status is still loading, it registers a one-time callback that delivers the real status to the
 * same controller. Callers then use showDialog, which sizes, centres and shows it.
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
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;

/**
 * JRebel activation dialog
 */
public class JRebelActivationDialog extends JRAbstractDialog {

  private static final String TITLE_LABEL = "Activate JRebel";
  private static final long serialVersionUID = 8540167344407453921L;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

  private final TabsController tabsController;
  private final ActivationPanelButtonManager buttonManager;
  
  public JRebelActivationDialog(Frame parent, @NotNull Controller controller) {
    this(parent, controller, -1);
  }

  public JRebelActivationDialog(Frame parent, @NotNull Controller controller, int forceTabIndex) {
    super(parent);
    // Must run first: it creates tabbedPanel, which TabsController receives below.
    initComponents();
    setResizable(false);
    
    boolean isStandalone = Product.STANDALONE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
    
    buttonManager = createButtonManager(controller, isStandalone);
    
    LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
    this.tabsController = new TabsController(tabbedPanel, buttonManager, controller, licenseStatus, Watcher.isTrialRegistrationAPIAvailable(), forceTabIndex);
    
    tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
    add(tabbedPanel);
    setTitle(TITLE_LABEL);
    
    add(createButtonPanel(buttonManager), BorderLayout.SOUTH);
    tabsController.postInit();
    // While the status is still loading, the real one is pushed to the tabs once it arrives;
    // setLicensingStatus offers the same update from outside.
    if (licenseStatus.isLoading())
      Watcher.listenForRealLicenseStatusOnce(tabsController::setActivationLicenseStatus);
  }

  private ActivationPanelButtonManager createButtonManager(@NotNull Controller controller, boolean isStandalone) {
    if (isStandalone) {
      // Standalone products get only a close action that disposes the dialog; IDE products also
      // get the configuration action built below.
      return ActivationPanelButtonManager.createForStandalone(e -> dispose());
    } else {
      return ActivationPanelButtonManager.createForIDE(
          createOpenConfigurationCloseButtonListener(controller),
          e -> dispose()
      );
    }
  }

  private ActionListener createOpenConfigurationCloseButtonListener(Controller controller) {
    // Records the visit before handing control to the controller, then closes the dialog.
    return e -> {
      PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
      controller.onJRebelConfigurationButtonClick();
      dispose();
    };
  }

  public void showDialog() {
    pack();
    // A null reference centres the dialog on the screen.
    setLocationRelativeTo(null);
    addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e)
          {
            super.windowClosed(e);
          }
        }
    );
    // Because the dialog is application-modal, this call blocks until the dialog is hidden or
    // disposed.
    setVisible(true);
  }

  /**
   * Passes the received licensing status to the tabs controller.
   */
  public void setLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setActivationLicenseStatus(licensingStatus);
  }

  private static JPanel createButtonPanel(ActivationPanelButtonManager buttonManager) {
    FlowLayout layout = new FlowLayout();
    layout.setAlignment(FlowLayout.RIGHT);
    JPanel buttonPanel = new JPanel(layout);
    buttonPanel.add(buttonManager.secondaryButton);
    buttonPanel.add(buttonManager.closeButton);
    // Added left to right, so the primary button ends up rightmost.
    buttonPanel.add(buttonManager.primaryButton);
    return buttonPanel;
  }

  protected JTabbedPane tabbedPanel;

  @Override
  public void onESCKeyPressing(ActionEvent e)
  {
    // Only hides the dialog; closing the window instead disposes it, per the close operation set
    // in initComponents.
    setVisible(false);
  }

  private void initComponents() {
    tabbedPanel = new JTabbedPane();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // Blocks input to every other window of the application while the dialog is shown.
    setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    setResizable(false);
    getContentPane().add(tabbedPanel, BorderLayout.CENTER);

    pack();
  }

  /**
   * Combines the callbacks of the three activation panels with the configuration button action, so
   * one object serves every tab.
   */
  public interface Controller extends JRebelTrialOnlineActivationPanel.Controller, JRebelTrialOfflineActivationPanel.Controller, JRebelLicenseActivationPanel.Controller {
    void onJRebelConfigurationButtonClick();
  }

}
