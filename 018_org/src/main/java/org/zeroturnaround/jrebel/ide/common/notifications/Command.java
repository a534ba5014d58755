/*
 * String identifiers for actions triggered from notification links. CommonCommandHandler matches
 * an incoming link against these values with equals, so changing a value's text changes which
 * links it recognizes.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public class Command {

  public static final String OPEN_ADVANCED_SETTINGS_PAGE = "openAdvancedPage";

  public static final String OPEN_REMOTING_SERVERS_PAGE = "openRemotingServers";

  public static final String OPEN_REMOTING_SERVERS_LIST = "openRemotingServersList";

  public static final String OPEN_LICENSE_ACTIVATION = "openLicenseActivation";

  public static final String OPEN_LICENSE_ACTIVATION_ENTER_LICENSE = "openLicenseActivationEnterLicense";

  /**
   * Unlike the others, this value starts with a hash sign, and CommonCommandHandler does not
   * handle it.
   */
  public static final String OPEN_STARTUP_SETTINGS_PAGE = "#options";

  public static final String OPEN_REMOTING_CONSOLE = "openRemotingConsole";

  // opens the update page for release builds
  public static final String OPEN_UPDATE_PAGE_RELEASE = "openUpdatePageRelease";

  // opens the update page for nightly builds
  public static final String OPEN_UPDATE_PAGE_NIGHTLY = "openUpdatePageNightly";

  /**
   * CommonCommandHandler records the onboarding click for this command but leaves opening the
   * dialog to its caller.
   */
  public static final String OPEN_SUPPORT_DIALOG = "openSupportDialog";

  public static final String DISMISS_SUPPORT_DIALOG_ONBOARDING = "dismissSupportDialogOnboarding";

  public static final String OPEN_JR7_UPGRADE_LINK = "openJR7UpgradeLink";

  public static final String CLOSE_NOTIFICATION = "closeNotification";

  public static final String DISMISS_JR7_UPGRADE_NOTIFICATION = "dismissJR7UpgradeNotification";

}
