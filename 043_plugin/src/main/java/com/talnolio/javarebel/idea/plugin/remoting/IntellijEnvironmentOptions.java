/*
 * Supplies the IntelliJ-side values that the remoting library asks for. These are strings keyed by
 * Property, proxy settings for a server URL taken from the IDE's proxy provider, and a check of
 * whether the running build is at or past a fixed build number. One eagerly created instance is
 * shared through getInstance, and the build check is computed once and cached in a static field.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.settings.IntellijProxyProvider;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import java.net.URL;

public class IntellijEnvironmentOptions implements EnvironmentOptions {

  /**
   * The running IDE build is compared against this value; a build equal to it or newer counts as
   * using new notifications.
   */
  private static final String FIRST_NEW_NOTIFICATIONS_BUILD = "162.1120.6";

  private static final ApplicationInfo info = ApplicationInfo.getInstance();
  private static EnvironmentOptions instance = new IntellijEnvironmentOptions();
  private static Boolean usesNewNotifications;

  private IntellijEnvironmentOptions() {
  }

  public static EnvironmentOptions getInstance() {
    return instance;
  }

  /**
   * Returns null for any property the switch does not list. The version joins major and minor with
   * a dot, so major "2016" and minor "2" give "2016.2".
   */
  public String getProperty(Property property) {
    switch (property) {
      case PROPERTY_IDE:
        return "intellij";
      case PROPERTY_IDE_PRODUCT:
        return info.getBuild().getProductCode();
      case PROPERTY_IDE_VERSION:
        return info.getMajorVersion() + "." + info.getMinorVersion();
      case PROPERTY_IDE_PLUGIN_VERSION:
        return JRebelIdeaPlugin.getVersion();
      case PROPERTY_SYNC_AUTOMATICALLY:
        return Boolean.toString(RemoteIdeStorageHelper.isSyncOnBuild());
      default:
        return null;
    }
  }

  /**
   * The IDE's proxy for the given server, null for a direct connection.
   */
  public ProxySettings getProxySettings(URL url) {
    org.zeroturnaround.http.ProxySettings proxy = IntellijProxyProvider.getInstance().getProxyFor(url);
    if (proxy == null) {
      return null;
    }
    // Credentials are passed only when the IDE proxy needs authentication; otherwise only the
    // URL's protocol, the host and the port are carried.
    return proxy.needsAuthentication()
        ? new ProxySettings(url.getProtocol(), proxy.proxyHost, proxy.proxyPort, proxy.proxyUser, proxy.proxyPassword)
        : new ProxySettings(url.getProtocol(), proxy.proxyHost, proxy.proxyPort);
  }

  /**
   * Synchronized so the lazily filled Boolean, null until first asked, is computed at most once.
   */
  public static synchronized boolean usesNewNotifications() {
    if (usesNewNotifications == null) {
      usesNewNotifications = usesNewNotificationsImpl();
    }
    return usesNewNotifications;
  }

  private static boolean usesNewNotificationsImpl() {
    try {
      BuildNumber firstNewNotification = BuildNumber.fromString(FIRST_NEW_NOTIFICATIONS_BUILD);
      BuildNumber current = info.getBuild();
      return current.compareTo(firstNewNotification) >= 0;
    } catch (Exception ignore) {
      return false;
    }
  }
}
