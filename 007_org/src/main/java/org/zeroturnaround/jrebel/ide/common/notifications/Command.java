/*
 * Holds the link strings that notification messages use as anchor targets.
 * CommonCommandHandler.handle compares a clicked link with these values by exact string equality,
 * and LicenseExpiringNotifier puts one straight into an href.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public class Command {

	public static final String OPEN_ADVANCED_SETTINGS_PAGE = "openAdvancedPage";
	public static final String OPEN_REMOTING_SERVERS_PAGE = "openRemotingServers";
  public static final String OPEN_REMOTING_SERVERS_LIST = "openRemotingServersList";
  public static final String OPEN_LICENSE_ACTIVATION = "openLicenseActivation";
  public static final String OPEN_LICENSE_ACTIVATION_ENTER_LICENSE = "openLicenseActivationEnterLicense";
  /**
   * Two values start with '#' rather than a plain name; handle compares the whole string, so the
   * '#' is part of what must match.
   */
  public static final String OPEN_STARTUP_SETTINGS_PAGE = "#options";
  public static final String PROLONG_OFFLINE_SEAT = "#prolongOfflineSeat";
  public static final String OPEN_JREBEL_CONSOLE = "openJRebelConsole";
  public static final String OPEN_UPDATE_PAGE_RELEASE = "openUpdatePageRelease";
  public static final String OPEN_UPDATE_PAGE_NIGHTLY = "openUpdatePageNightly";
  public static final String OPEN_SUPPORT_DIALOG = "openSupportDialog";
  public static final String DISMISS_SUPPORT_DIALOG_ONBOARDING = "dismissSupportDialogOnboarding";
  public static final String OPEN_JR7_UPGRADE_LINK = "openJR7UpgradeLink";
  /**
   * handle returns true for this value without doing anything else.
   */
  public static final String CLOSE_NOTIFICATION = "closeNotification";
  public static final String DISMISS_JR7_UPGRADE_NOTIFICATION = "dismissJR7UpgradeNotification";
}
