package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Component;
import java.util.Calendar;

import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class TabsController {

  /** The tab to open with: the free trial, or the licence of a team (license server, activation code). */
  public enum Page {
    individualTrial, teamEval
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TabsController.class);

  private static final String HAVE_LICENSE_LABEL = "I already have a license";

  private static final String TRY_JREBEL_LABEL = "Try JRebel for FREE";

  private final JTabbedPane tabbedPanel;

  /**
   * Reassigned by both update methods before their Swing work is handed off; that work reads this
   * field rather than a captured copy.
   */
  private volatile LicensingStatus licensingStatus;

  /**
   * Holds the status given at construction as its baseline, and each later status is compared
   * against it; isTrialActivated decides whether the buy button is set up.
   */
  private final LicenseChangeTracker licenseTracker;



  private final ActivationPanelButtonManager buttonManager;

  private final JRebelActivationDialog.Controller dialogController;
  private final boolean isTrialRegistrationAPIAvailable;

  /**
   * -1 means no forced tab; any other value overrides the computed selection and is clamped to the
   * existing tabs.
   */
  private final int forceTabIndex;

  @SuppressWarnings("AccessToStaticFieldLockedOnInstance,FieldAccessNotGuarded")
  public TabsController(@NotNull JTabbedPane tabbedPanel,
                        @NotNull ActivationPanelButtonManager buttonManager,
                        @NotNull JRebelActivationDialog.Controller dialogController,
                        @NotNull LicensingStatus lastLicensingStatus,
                        boolean isTrialRegistrationAPIAvailable,
                        int forceTabIndex) {
    this.tabbedPanel = tabbedPanel;
    this.buttonManager = buttonManager;
    this.dialogController = dialogController;
    this.forceTabIndex = forceTabIndex;
    licensingStatus = lastLicensingStatus;
    this.isTrialRegistrationAPIAvailable = isTrialRegistrationAPIAvailable;
    licenseTracker = new LicenseChangeTracker(licensingStatus);
    createPanels();
    // Only the initially selected panel is notified here, because the change listener is not
    // registered until postInit.
    onPanelChanged();
  }

  /**
   * Returns whether a trial tab was added. A non-trial licence yields one tab; any other status
   * yields two, with the trial tab at index 0.
   */
  public boolean createPanels() {
    tabbedPanel.removeAll();
    int selectedIndex = 0;

    boolean trialPanelAdded = false;
    // The trial tab content depends on the status: an active trial gets a confirmation panel, and
    // an earlier trial whose detected end date has passed gets one with an expiry message.
    // Otherwise, an online or offline registration panel is used, depending on whether the
    // registration API is available.
    if (!LicenseUtils.isNonTrial(licensingStatus)) {
      if (LicenseUtils.isTrial(licensingStatus)) {
        tabbedPanel.addTab(
            TRY_JREBEL_LABEL,
            new JRebelLicenseConfirmationPanel(
                licensingStatus,
                buttonManager,
                getLicenseTracker(),
                event -> showEnterALicense()));
      }
      else if (LicenseUtils.hasFootstepOfTrial() && isTrialLicenseExpired()) {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(
            new LicensingStatus(null, new LicensingMessage("Trial License expired.")),
            buttonManager,
            getLicenseTracker(),
            event -> showEnterALicense()));
      }
      else if (isTrialRegistrationAPIAvailable){
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelTrialOnlineActivationPanel(dialogController, buttonManager));
      }
      else {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelTrialOfflineActivationPanel(dialogController, buttonManager));
      }

      trialPanelAdded = true;
    }

    tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));

    if (LicenseUtils.isNonTrial(licensingStatus)) {
      // Only the licence tab exists in this case, so a tab count of 1 gives index 0.
      selectedIndex = tabbedPanel.getTabCount() - 1;
    }
    if (forceTabIndex != -1) {
      selectedIndex = forceTabIndex;
    }

    setSelectedTabForIndex(selectedIndex);

    return trialPanelAdded;
  }

  private boolean isTrialLicenseExpired(){
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    // A missing end date counts as not expired.
    return detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance());
  }

  /**
   * Call once after construction; each call adds another listener.
   */
  public void postInit() {
    onPanelChanged();
    tabbedPanel.addChangeListener(
        event -> onPanelChanged());
  }

  private void setSelectedTabForIndex(final int index) {
    // Clamps to a valid tab, so index 1 with one tab gives min(0, 1) = 0, and -1 gives 0. Enabling
    // the tab undoes the disabling of tab 0 done in showActivationStatus.
    int tabToSelect = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, index));

    tabbedPanel.setEnabledAt(tabToSelect, true);
    tabbedPanel.setSelectedIndex(tabToSelect);
    tabbedPanel.repaint();
  }

  public void switchToPage(Page page) {
    if (page == Page.teamEval) {
      showEnterALicense();
    } else {
      // Index 0 is the trial tab only when createPanels added one.
      setSelectedTabForIndex(0);
      onPanelChanged();
    }
  }

  public void showEnterALicense() {
    // With two tabs this is the licence tab; with one tab it clamps to 0, which is then the
    // licence tab.
    setSelectedTabForIndex(1);
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    // Assumes every tab holds an AbstractActivationPanel; returns null when no tab is selected.
    return ((AbstractActivationPanel) tabbedPanel.getSelectedComponent());
  }

  private void onPanelChanged() {
    AbstractActivationPanel panel = currentActivationPanel();
    if (panel == null)
      return;

    panel.onPanelDisplayed();
  }

  public void showMessage(final ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(() -> currentActivationPanel().showMessage(message));
  }

  public void onLoadLicensingStatus(LicensingStatus newLicensingStatus) {
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(
        () -> {
          // A full rebuild replaces every panel, and the selection is restored by the rules in
          // createPanels.
          createPanels();
          onPanelChanged();
        });
  }

  public void setActivationLicenseStatus(LicensingStatus newLicensingStatus) {
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(
        this::showActivationStatus);
  }

  /**
   * Prefers the panel that started an activation, clearing its flag so it is picked only once, and
   * otherwise falls back to the selected panel.
   */
  final void showActivationStatus() {

    AbstractActivationPanel thePanel = null;
    for (Component component : tabbedPanel.getComponents()) {
      if (component instanceof AbstractActivationPanel && ((AbstractActivationPanel) component).isUnderActivation()) {
        thePanel = (AbstractActivationPanel) component;
        thePanel.resetUnderActivationFlag();
        break;
      }
    }
    if (thePanel == null) {
      thePanel = currentActivationPanel();
    }

    log.debug("showActivationStatus {}", licensingStatus);
    if (licensingStatus.hasError()) {
      // An error containing status -4 replaces the first tab with a confirmation panel that shows
      // the status; any other error is shown as a message on the chosen panel.
      if (licensingStatus.errorMessage.getText().contains("\"status\":-4")) {
        tabbedPanel.setComponentAt(0, new JRebelLicenseConfirmationPanel(licensingStatus,
            buttonManager,
            getLicenseTracker(),
            event -> showEnterALicense()));
        onPanelChanged();
      }
      else {
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        thePanel.showMessage(message);
      }
    }
    else {
      log.debug("updating panel");

      thePanel.clearMessage();
      if (LicenseUtils.isTrial(licensingStatus)) {
        setSelectedTabForIndex(0);
      }
      else {
        // A non-trial success disables the trial tab and moves to the licence tab.
        tabbedPanel.setEnabledAt(0, false);
        setSelectedTabForIndex(1);
      }

      // Runs after the selection is set, because it replaces the content of whichever tab is now
      // selected.
      replaceWithConfirmationPanel();
      onPanelChanged();
      // The IDE has the last word on the buttons of a licence that works now.
      if (licensingStatus.isValid()) {
        dialogController.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseTracker);
        if (licenseTracker.isTrialActivated()) {
          dialogController.configureBuyLicenseButton(buttonManager.primaryButton, () -> WebLink.browse(WebLink.getJrebelBuyALicenseLink(licensingStatus)));
        }
      }
      // A pending activation turns the secondary button into a resend-email button.
      if (licensingStatus.hasActivationStatus() && licensingStatus.getActivationStatus().isPending()) {
        dialogController.configureResendEmailButton(buttonManager.secondaryButton);
      }
    }
  }

  /**
   * Swaps the selected tab's content for a confirmation panel and retitles that tab. For a trial
   * shown with only one tab, a licence tab is appended so that showEnterALicense has a second tab
   * to select.
   */
  private void replaceWithConfirmationPanel() {
    boolean isTrial = LicenseUtils.isTrial(licensingStatus);
    log.trace("TabsController.replaceWithConfirmationPanel()");
    log.trace("is trial " + isTrial);
    log.trace("number of tabs " + tabbedPanel.getTabCount());
    tabbedPanel.setComponentAt(
        tabbedPanel.getSelectedIndex(),
        new JRebelLicenseConfirmationPanel(licensingStatus,
            buttonManager,
            getLicenseTracker(),
            event -> showEnterALicense()));
    tabbedPanel.setTitleAt(tabbedPanel.getSelectedIndex(), isTrial ? TRY_JREBEL_LABEL : HAVE_LICENSE_LABEL);
    if (tabbedPanel.getTabCount() == 1 && isTrial) {
      tabbedPanel.addTab(
          HAVE_LICENSE_LABEL,
          new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
    }
  }

  /**
   * The same tracker is passed to every confirmation panel that this class creates.
   */
  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }
}
