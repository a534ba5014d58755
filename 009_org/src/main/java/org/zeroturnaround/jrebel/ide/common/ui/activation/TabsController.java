/*
 * Builds and drives the tabs of the activation dialog: an optional trial tab at index 0 and an
 * always-present license tab last. The constructor suspends license notifications and registers a
 * one-shot watcher listener. That listener waits for the first status that is no longer loading,
 * stores it with a LicenseChangeTracker, and builds the tabs through
 * SwingUtils.safeSwingOperation. Later statuses passed to setLicensingStatus are compared with
 * that first status, and the panel that started activation, or else the selected one, shows an
 * error or is swapped for a confirmation panel. cleanup must be called to resume the suspended
 * notifications.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Component;
import java.util.Calendar;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class TabsController {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TabsController.class);

  public static final String TITLE_LABEL = "Activate JRebel";

  private static final String HAVE_LICENSE_LABEL = "I already have a license";
  private static final String TRY_JREBEL_LABEL = "Try JRebel for FREE";

  private final JTabbedPane tabbedPanel;

  /**
   * Volatile because the watcher listener may write these fields off the Swing thread, while the
   * Swing thread reads them.
   */
  volatile LicensingStatus licensingStatus;
  volatile LicenseChangeTracker licenseTracker;

  private final ActivationButtonActions buttonActions;

  private final JRebelActivationDialog.Controller dialogController;


  /**
   * -1 means no forced tab. Any other value overrides the computed selection and is clamped to the
   * existing tabs.
   */
  private final int forceTabIndex;

  public TabsController(
      @NotNull JTabbedPane tabbedPanel,
      @NotNull ActivationButtonActions buttonActions,
      @NotNull JRebelActivationDialog.Controller dialogController,
      int forceTabIndex) {

    this.tabbedPanel = tabbedPanel;
    this.buttonActions = buttonActions;
    this.dialogController = dialogController;
    this.forceTabIndex = forceTabIndex;

    // Paired with resumeNewNotifications in cleanup, so notifications stay suspended until cleanup
    // runs.
    LicenseNotifier.suspendNewNotifications();

    // Gives the field the last known status before the listener has delivered a loaded one.
    licensingStatus = Watcher.getLastLicensingStatus();

    // The listener is registered first and then invoked directly. An already loaded status builds
    // the tabs at once and unregisters the listener, while a loading status leaves it registered
    // for the watcher's next report.
    Watcher.Listener license = firstLicenseStatus();
    Watcher.listenForLicenseChange(license);
    license.licenseStatusChanged(Watcher.getLastLicensingStatus());
  }

  private Watcher.Listener firstLicenseStatus() {

    return new Watcher.Listener() {
      @Override
      public synchronized void licenseStatusChanged(LicensingStatus status) {
        // Loading statuses are ignored and the listener stays registered until a settled status
        // arrives.
        if (status.isLoading()) return;

        // Removing itself makes this a one-shot listener, so only the first loaded status rebuilds
        // the tabs here.
        Watcher.removeLicenseChangeListener(this);

        TabsController.this.licensingStatus = status;
        // The tracker keeps this status as the baseline that later statuses are compared against
        // in setLicensingStatus.
        TabsController.this.licenseTracker = new LicenseChangeTracker(status);
        LicenseUtils.traceLog(TabsController.this.licensingStatus);

        SwingUtils.safeSwingOperation(
            () -> {
              {
                createPanels();
                onPanelChanged();
              }
            });
      }
    };
  }

  /**
   * @return True, if the trial panel was added (trial available), otherwise False.
   */
  public boolean createPanels() {
    // Rebuilds from scratch, giving one tab (license) or two (trial, then license).
    tabbedPanel.removeAll();
    int selectedIndex = 0;
    boolean trialPanelAdded = false;
    // Cases: an active trial shows its confirmation. A prior trial footprint whose detected end
    // date has passed shows a confirmation built from a status carrying only "Trial License
    // expired.". Anything else shows the online registration panel when the registration API is
    // available, otherwise the offline one.
    if (!LicenseUtils.isNonTrial(licensingStatus)) {
      if (LicenseUtils.isTrial(licensingStatus)) {
        tabbedPanel.addTab(
            TRY_JREBEL_LABEL,
            new JRebelLicenseConfirmationPanel(licensingStatus,
                                               buttonActions, this));
      }else if(LicenseUtils.hasFootstepOfTrial() && isTrialLicenseExpired()){//if they previously had a trial
        tabbedPanel.addTab(
            TRY_JREBEL_LABEL,
            new JRebelLicenseConfirmationPanel(new LicensingStatus(null, new LicensingMessage("Trial License expired.")),
                                               buttonActions, this));
      } else {
        if(Watcher.isTrialRegistrationAPIAvailable()) {
          tabbedPanel.addTab(
              TRY_JREBEL_LABEL,
              new JRebelTrialOnlineActivationPanel(dialogController, buttonActions));
        } else {
          tabbedPanel.addTab(
              TRY_JREBEL_LABEL,
              new JRebelTrialOfflineActivationPanel(dialogController, buttonActions));
        }
      }
      trialPanelAdded = true;
    }

    tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(
            dialogController, licensingStatus, buttonActions));

    // Selects the last tab, which is the license tab, whenever a license server or the alternative
    // licensing is preferred or a non-trial license exists.
    if (LicenseUtils.isPreferredLicenseServer()
        || LicenseUtils.isPreferredMyJRebel()
        || LicenseUtils.isNonTrial(licensingStatus)) {
      selectedIndex = tabbedPanel.getTabCount() - 1;
    }

    // The forced index is not range-checked here. With one tab, a forced 1 is clamped to 0 by
    // setSelectedTabForIndex.
    if (forceTabIndex != -1) {
      selectedIndex = forceTabIndex;
    }

    setSelectedTabForIndex(selectedIndex);
    return trialPanelAdded;
  }

  /**
   * A missing detected end date counts as not expired. The end date must lie strictly before the
   * current time.
   */
  private boolean isTrialLicenseExpired() {
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    return detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance());
  }

  /**
   * Notifies the current panel once, then again on every tab switch.
   */
  public void postInit() {
    onPanelChanged();
    tabbedPanel.addChangeListener(e -> onPanelChanged());
  }

  private void setSelectedTabForIndex(int index) {
    // Clamps into [0, tabCount-1]: index 5 with two tabs becomes 1. The tab is re-enabled because
    // showLicenseStatus may have disabled tab 0.
    int tabToSelect = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, index));
    tabbedPanel.setEnabledAt(tabToSelect, true);
    tabbedPanel.setSelectedIndex(tabToSelect);
    tabbedPanel.repaint();
  }

  public void showEnterALicense() {
    // Index 1 is the license tab when two tabs exist. With only one tab it clamps to 0.
    setSelectedTabForIndex(1);
    onPanelChanged();
  }

  @SuppressWarnings("ConstantConditions")
  private AbstractActivationPanel currentActivationPanel() {
    // Returns null when there are no tabs, and onPanelChanged checks for this.
    return (AbstractActivationPanel) tabbedPanel.getSelectedComponent();
  }

  final void onPanelChanged() {
    AbstractActivationPanel panel = currentActivationPanel();
    if (panel == null) return;
    panel.onPanelDisplayed();
  }

  /**
   * Runs immediately on the event dispatch thread, otherwise queues onto it.
   */
  public void showMessage(final ActivationPanelMessage message) {
    Runnable r =
        () -> {
          currentActivationPanel().showMessage(message);
        };

    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  /**
   * Needs licenseTracker, which is assigned only once the first loaded status has been handled.
   */
  public void setLicensingStatus(final LicensingStatus newLicensingStatus) {
    SwingUtils.safeSwingOperation(
        new Runnable() {
          @Override
          public void run() {
            // Compares before licensingStatus is overwritten, so the tracker sees the new status
            // against its baseline.
            licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);

            licensingStatus = newLicensingStatus;
            LicenseUtils.traceLog(newLicensingStatus);

            showLicenseStatus();
          }
        });
  }

  private void showLicenseStatus() {
    AbstractActivationPanel thePanel = null;
    // Prefers the first panel flagged as under activation, even if another tab is now selected,
    // and clears its flag so a later status does not target it again.
    for (Component component : tabbedPanel.getComponents()) {
      if (component instanceof AbstractActivationPanel) {
        if (((AbstractActivationPanel) component).isUnderActivation()) {
          thePanel = (AbstractActivationPanel) component;
          thePanel.resetUnderActivationFlag();
          break;
        }
      }
    }
    if (thePanel == null) thePanel = currentActivationPanel();

    log.debug("showLicenseStatus {}", licensingStatus);
    if (licensingStatus.hasError()) {
      // An error whose text contains this fragment replaces tab 0 with a confirmation panel built
      // from the error status. Other errors are shown as a message on the chosen panel.
      if (licensingStatus.errorMessage.getText().contains("\"status\":-4")) {
        tabbedPanel.setComponentAt(
            0, new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
        onPanelChanged();
      } else {
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        thePanel.showMessage(message);
      }
    } else {
      log.debug("updating panel");
      thePanel.clearMessage();
      // On success a trial selects tab 0. Otherwise tab 0 is disabled and tab 1 selected, and the
      // selected tab is then replaced with a confirmation panel.
      if (LicenseUtils.isTrial(licensingStatus)) {
        setSelectedTabForIndex(0);
      } else {
        tabbedPanel.setEnabledAt(0, false);
        setSelectedTabForIndex(1);
      }
      replaceWithConfirmationPanel();
      onPanelChanged();
    }
  }

  private void replaceWithConfirmationPanel() {
    boolean isTrial = LicenseUtils.isTrial(licensingStatus);
    log.trace("TabsController.replaceWithConfirmationPanel()");
    log.trace("is trial " + isTrial);
    log.trace("number of tabs " + tabbedPanel.getTabCount());
    tabbedPanel.setComponentAt(
        tabbedPanel.getSelectedIndex(),
        new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
    tabbedPanel.setTitleAt(
        tabbedPanel.getSelectedIndex(),
        isTrial ? TRY_JREBEL_LABEL : HAVE_LICENSE_LABEL);
    // A lone tab exists only when no trial tab was built. After that tab is retitled as the trial
    // tab, a fresh license tab is appended so a license can still be entered.
    if (tabbedPanel.getTabCount() == 1 && isTrial) {
      tabbedPanel.addTab(
          HAVE_LICENSE_LABEL,
          new JRebelLicenseActivationPanel(
              dialogController, licensingStatus, buttonActions));
    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }

  /**
   * Must be called once when the dialog closes, to undo the suspension made in the constructor.
   */
  public void cleanup() {
    LicenseNotifier.resumeNewNotifications();
  }
}
