/*
 * Checks in the background whether a newer plugin release is published and, if so, shows an IDE
 * notification a limited number of times per release. startNewVersionCheck starts a daemon thread
 * that runs checkForNewVersion. That method stops early when notifications are disabled, when the
 * installed version can't be parsed, or when the fetched version is missing or malformed. IDE
 * storage keeps the last update-site version seen and how many notifications were shown for it.
 * canShowNotification reads those two values, and save updates them before the message is sent.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class JRebelPluginUpdate {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelPluginUpdate.class);
  /**
   * With a limit of 2, a version that was already stored is announced again only while its stored
   * count is 0 or 1.
   */
  private static final int NOTIFICATION_LIMIT_FOR_SAME_VERSION = 2;

  /**
   * Storage keys for the last update-site version seen and for the notification count shown for
   * that version; both values are kept as strings.
   */
  static final String KEY_LAST_KNOWN_UPDATE_SITE_VERSION = "com.talnolio.jrebel.update.LastKnownVersionOnUpdateSite";
  static final String KEY_UPDATE_NOTIFICATION_COUNT = "com.talnolio.jrebel.update.UpdateNotificationCount";

  private final IdeInstallationDTO ideInstallationDTO;

  public JRebelPluginUpdate() {
    this.ideInstallationDTO = new IdeInstallationDTO(JRebelClientAdapter.getInstance().getClientSettings());
  }

  public void startNewVersionCheck() {
    log.trace("Got params product: {}", ideInstallationDTO);
    // The network fetch runs off the calling thread, and the daemon flag keeps this thread from
    // holding the JVM open on exit.
    Thread thread = new Thread(() -> checkForNewVersion(), "rebel-ide-update-check");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Main logic here:
   * 1. Get new version from update site
   * 2. Check if it matches criteria for notifying user
   * 3. Update tracking and counter of notifications for new version
   * 4. Send notification
   */
  void checkForNewVersion() {
    // The local checks run before getUpdateSiteVersion, so no HTTP request is made when the result
    // would be discarded anyway.
    if (isNotificationDisabled()) {
      log.debug("Not loading latest plugin version because notification is blocked");
      return;
    }

    if (!ideInstallationDTO.isValid()) {
      log.warn("Not showing notification because current jrebel version is unexpected: {}", ideInstallationDTO);
      return;
    }

    // The default implementation returns null when the fetch fails, when the status is not 200, or
    // when the current platform version is listed as deprecated.
    String updateSiteVersionAsString = getUpdateSiteVersion();
    log.debug("Got version '{}' from update site", updateSiteVersionAsString);
    if (updateSiteVersionAsString == null) {
      return;
    }

    if (!Version.isValidVersionFormat(updateSiteVersionAsString)) {
      log.info("Got invalid version from update site: {}", updateSiteVersionAsString);
      return;
    }

    Version updateSiteVersion = new Version(updateSiteVersionAsString);
    Version lastCheckedVersion = getLastCheckedVersion();
    int notificationCountForLastVersion = getUpdateNotificationCount();

    log.trace("lastCheckedVersion: {} notificationCount: {}", lastCheckedVersion, notificationCountForLastVersion);

    if (!canShowNotification(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion)) {
      log.trace("Not showing notification");
      return;
    }

    // Counters are saved before sending, so a failure inside sendNotification still counts as a
    // shown notification.
    save(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion);
    HtmlMessageProducer notification = createNotificationMessage(updateSiteVersion);
    sendNotification(notification);
  }

  private boolean isNotificationDisabled() {
    return NotificationPermissions.isBlockedNotification(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE)
        || !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()
        || !JRebelConfiguration.getDefault().updateChecksEnabled().getValue();
  }

  @Nullable
  Version getLastCheckedVersion() {
    // The stored string was written by setLastKnownUpdateSiteVersion via Version.toString, and it
    // is parsed back here; an absent key yields null.
    String lastCheckedVersionString = IdeInstance.getInstance().storage().getString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION);
    Version lastCheckedVersion = null;
    if (lastCheckedVersionString != null) {
      lastCheckedVersion = new Version(lastCheckedVersionString);
    }
    return lastCheckedVersion;
  }

  int getUpdateNotificationCount() {
    String notificationCountForLastVersionString = IdeInstance.getInstance().storage().getString(KEY_UPDATE_NOTIFICATION_COUNT);
    // An absent or empty value means no notification has been counted yet; a non-numeric stored
    // value makes Integer.parseInt throw.
    if (notificationCountForLastVersionString == null || notificationCountForLastVersionString.isEmpty()) {
      notificationCountForLastVersionString = "0";
    }
    return Integer.parseInt(notificationCountForLastVersionString);
  }

  private void save(Version updateSiteVersion, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion) {
    // Example: stored 2.1 and site 2.1 increments the count; stored null or 2.0 with site 2.1
    // stores 2.1 and resets the count to 1.
    if (lastCheckedVersion != null && !lastCheckedVersion.isBefore(updateSiteVersion)) {
      log.trace("Got same old version from update site");
      setUpdateNotificationCount(notificationCountForLastVersion + 1);
      // No need to update version
    }
    else {
      log.trace("Found new version");
      setLastKnownUpdateSiteVersion(updateSiteVersion);
      setUpdateNotificationCount(1);
    }
  }

  void setLastKnownUpdateSiteVersion(@Nullable Version version) {
    // A null version leaves the stored value unchanged.
    if (version != null) {
      IdeInstance.getInstance().storage().setString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION, version.toString());
    }
  }

  void setUpdateNotificationCount(int notificationCount) {
    IdeInstance.getInstance().storage().setString(KEY_UPDATE_NOTIFICATION_COUNT, String.valueOf(notificationCount));
  }

  HtmlMessageProducer createNotificationMessage(Version updateSiteVersion) {
    // Snapshot installs get the nightly update link, and all other installs get the release link.
    String updateLink = ideInstallationDTO.isSnapshot() ? "openUpdatePageNightly" : "openUpdatePageRelease";
    // The body holds the version, an update link, a what's-new link, four spaces, and a link that
    // carries this notification type's command to suppress it.
    String body = String.format("JRebel %s is now available. %s<br><br>%s%s%s",
        updateSiteVersion.toString(),
        HtmlUtils.link(updateLink, "Update now"),
        HtmlUtils.link(ideInstallationDTO.getWhatsNewUrl(), "See what's new"),
        HtmlUtils.whiteSpace(4),
        HtmlUtils.link(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE.command, "Don't show this again")
    );
    return new HtmlMessageProducer("New JRebel available", body);
  }

  private static void sendNotification(HtmlMessageProducer notification) {
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(notification)
        .setType(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE)
        .send();
  }

  /**
   * Trace with installed 2.0 and site 2.1: stored 2.1 with count 1 returns true, and with count 2
   * returns false; stored 2.0 returns true; stored 2.2 returns false. Installed 2.1 always returns
   * false here.
   */
  boolean canShowNotification(@NotNull Version updateSiteVersion, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion) {
    if (ideInstallationDTO.getIdePluginVersion().isBefore(updateSiteVersion)) {
      if (lastCheckedVersion == null) {
        log.trace("Showing notification because first time checking and got new version");
        return true;
      }
      if (lastCheckedVersion.equals(updateSiteVersion) && notificationCountForLastVersion < NOTIFICATION_LIMIT_FOR_SAME_VERSION) {
        log.trace("Showing notification because haven't hit limit of notifications for same version yet");
        return true;
      }
      else if (lastCheckedVersion.isBefore(updateSiteVersion)) {
        log.trace("Showing notification because it's entirely new version");
        return true;
      }
    }
    else {
      log.trace("Not showing notification because we have newer version");
    }
    return false;
  }

  @Nullable
  protected String getUpdateSiteVersion() {
    // Constructing LatestVersionJson performs the HTTP fetch synchronously, so each call makes a
    // new request.
    return new LatestVersionJson().getLatestVersion(ideInstallationDTO.getProduct(), ideInstallationDTO.getPlatformVersion());
  }

  private static class IdeInstallationDTO {
    private final JRebelClientSettings settings;

    private IdeInstallationDTO(JRebelClientSettings settings) {
      this.settings = settings;
    }

    private Version getIdePluginVersion() {
      // A new Version is parsed from the settings string on each call; callers rely on isValid
      // having passed first.
      return new Version(settings.getIdePluginVersion());
    }

    private boolean isSnapshot() {
      return getIdePluginVersion().isSnapshot();
    }

    public Product getProduct() {
      return settings.getProduct();
    }

    private String getWhatsNewUrl() {
      // The lowercase product enum name becomes the last path segment of the what's-new page.
      String name = getProduct().name().toLowerCase(Locale.US);
      return String.format("https://vendor.example/software/jrebel/whats-new/%s", name);
    }

    public boolean isValid() {
      return Version.isValidVersionFormat(settings.getIdePluginVersion());
    }

    private PlatformVersion getPlatformVersion() {
      // The INTELLIJ product is matched by its IDE version, and every other product by its
      // platform version.
      if (getProduct() == Product.INTELLIJ) {
        return new PlatformVersion(settings.getIdeVersion());
      }
      else {
        return new PlatformVersion(settings.getIdePlatformVersion());
      }
    }

    @Override
    public String toString() {
      return "IdeInstallationDTO [product=" + settings.getProduct() + ", ideVersion=" + settings.getIdeVersion()
             + ", productVersion=" + settings.getIdePlatformVersion() + ", jrebelVersion=" + settings.getIdePluginVersion() + "]";
    }
  }
}
