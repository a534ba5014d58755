/*
 * Manages the activation dialog's two tabs, tab 0 for the trial and tab 1 for an existing license,
 * and keeps them in step with licensing status changes. The constructor registers with Watcher, so
 * cleanup must be called to remove it. createPanels builds the tabs and picks the first selection,
 * and postInit shows that panel and starts following tab switches. Each new status goes through
 * setLicensingStatus, which records it in the LicenseChangeTracker and then swaps or refreshes
 * panels in showLicenseStatus.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class TabsController implements Watcher.Listener {

  public static final String TITLE_LABEL = "Activate JRebel";
  private static final String HAVE_LICENSE_LABEL = "I already have a license";
  private static final String TRY_JREBEL_LABEL = "Try JRebel for FREE";
  private final JTabbedPane tabbedPanel;
  private volatile LicensingStatus licensingStatus;
  private final LicenseChangeTracker licenseTracker;
  private final ActivationButtonActions buttonActions;
  private final JRebelActivationDialog.Controller dialogController;
  /**
   * -1 means no forced tab; it is set through forceTabIndex before createPanels runs.
   */
  private int forceTabIndex = -1;

  private final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  public TabsController(JTabbedPane tabbedPanel, LicensingStatus licensingStatus,
      ActivationButtonActions buttonActions, JRebelActivationDialog.Controller dialogController) {
    this.tabbedPanel = tabbedPanel;
    this.buttonActions = buttonActions;
    this.dialogController = dialogController;
    // Registering before reading the last status means a change arriving in between is still
    // delivered. Watcher's last status takes precedence, and the status passed in is used only
    // when Watcher has none.
    Watcher.listenForLicenseChange(this);
    this.licensingStatus = Watcher.getLastLicensingStatus();
    if (this.licensingStatus == null) {
      this.licensingStatus = licensingStatus;
    }
    // The tracker keeps this first status as the baseline that later statuses are compared
    // against.
    this.licenseTracker = new LicenseChangeTracker(this.licensingStatus);
    Assertions.assertNotNull("LicensingStatus must not be null", this.licensingStatus);
    LicenseUtils.traceLog(this.licensingStatus);
  }

  public void createPanels() {

    // Tab 0 shows a confirmation panel when the status is already a trial. Otherwise it shows the
    // online trial form if registration is available, and the offline form if not.
    if (LicenseUtils.isTrial(licensingStatus)) {
      tabbedPanel.addTab(
          TRY_JREBEL_LABEL,
          new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
    } else if (dialogController.isTrialRegistrationAvailable()) {
      tabbedPanel.addTab(
          TRY_JREBEL_LABEL,
          new JRebelTrialOnlineActivationPanel(dialogController, licensingStatus, buttonActions));
    } else {
      tabbedPanel.addTab(
          TRY_JREBEL_LABEL,
          new JRebelTrialOfflineActivationPanel(dialogController, buttonActions));
    }

    tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonActions));

    // force to MyJRebel or License Server tab
    int selectedIndex = 0;
    // For example, a non-trial status with no forced index opens tab 1, while forceTabIndex 0
    // would still open tab 0.
    if (LicenseUtils.isPreferredLicenseServer()
        || LicenseUtils.isPreferredMyJRebel()
        || LicenseUtils.isNonTrial(licensingStatus)
    ) {
      selectedIndex = 1;
    }

    if (forceTabIndex != -1) {
      selectedIndex = forceTabIndex;
    }
    tabbedPanel.setSelectedIndex(selectedIndex);
  }

  public void postInit() {
    onPanelChanged();

    // The listener is added after the initial selection, so the setSelectedIndex in createPanels
    // doesn't trigger onPanelChanged ahead of this explicit call.
    tabbedPanel.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        onPanelChanged();
      }
    });
  }

  public void showEnterALicense() {
    tabbedPanel.setSelectedIndex(1);
    // Called directly because no change event fires when tab 1 was already selected, and the panel
    // still needs refreshing.
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    return (AbstractActivationPanel) tabbedPanel.getSelectedComponent();
  }

  private void onPanelChanged() {
    currentActivationPanel().onPanelDisplayed();
  }

  public void showMessage(final ActivationPanelMessage message) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        currentActivationPanel().showMessage(message);
      }
    };
    // Runs at once when already on the event dispatch thread, and otherwise queues the work there,
    // so the panel is only touched on that thread.
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  public void setLicensingStatus(final Either<String, Licensing.SDKLicenseInfo> result) {
    SwingUtils.safeSwingOperation(
        new Runnable() {
          @Override
          public void run() {
            setLicensingStatus(new LicensingStatus(result));
          }
        }
    );
  }

  public void setLicensingStatus(final LicensingStatus newLicensingStatus) {
    SwingUtils.safeSwingOperation(
        new Runnable() {
          @Override
          public void run() {
            // The tracker compares before the field is replaced. The previous status is kept so
            // showLicenseStatus can decide whether to swap panels.
            licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
            final LicensingStatus previousLicensingStatus = licensingStatus;
            licensingStatus = newLicensingStatus;
            LicenseUtils.traceLog(newLicensingStatus);
            showLicenseStatus(previousLicensingStatus);
          }
        }
    );
  }

  private void showLicenseStatus(final LicensingStatus previousLicensingStatus) {
    log.debug("showLicenseStatus " + licensingStatus);

    if (licensingStatus.hasError()) {
      // Error text containing this status value replaces tab 0 with a confirmation panel; any
      // other error is shown as a message on the current panel.
      if (licensingStatus.error.contains("\"status\":-4")) {
        tabbedPanel.setComponentAt(0, new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
        onPanelChanged();
      } else {
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        currentActivationPanel().showMessage(message);
      }
    } else {
      log.debug("updating panel");
      currentActivationPanel().clearMessage();
      // If the previous status was still loading, the panels stay as they are and are only
      // refreshed. Otherwise the new status selects tab 0 for a trial or tab 1 otherwise, and that
      // tab is replaced with a confirmation panel.
      if (!previousLicensingStatus.isLoading()) {
        tabbedPanel.setSelectedIndex(LicenseUtils.isTrial(licensingStatus) ? 0 : 1);
        tabbedPanel.setComponentAt(
            tabbedPanel.getSelectedIndex(),
                new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
      }

      onPanelChanged();
    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }

  public void forceTabIndex(int forceTabIndex) {
    this.forceTabIndex = forceTabIndex;
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    // Watcher callback that takes the same path as statuses set through the dialog.
    setLicensingStatus(newStatus);
  }

  public void cleanup() {
    // Called from the dialog's dispose so Watcher stops calling back into the panels of a closed
    // dialog.
    Watcher.removeLicenseChangeListener(this);
  }

}
