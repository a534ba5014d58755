/*
 * Holds settings the JRebel client needs from its host IDE and persists a few install-wide facts.
 * Most instance methods return fixed defaults (no property, legacy core, empty core version, no
 * proxy, product or agent selection), and switchJRebelClientToGriffin does nothing. None of these
 * methods is final, so a subclass can override them. The static methods read and write the
 * first-install timestamp, the EULA flag and the recent and newest installed IDE versions through
 * the PreferencesWrapper singleton, converting versions to and from strings.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class JRebelClientSettings {

  public static enum Product {
    ECLIPSE,
    INTELLIJ,
    NETBEANS,
    JDEVELOPER
  }

  public enum AgentSelection {
    GRIFFIN,
    LEGACY,
    EXTERNAL
  }

  /**
   * These public keys are for callers; nothing in this class reads them.
   */
  public static final String PROPERTY_REBEL_ENV_IDE = "rebel.env.ide";
  public static final String PROPERTY_REBEL_ENV_IDE_PRODUCT = "rebel.env.ide.product";
  public static final String PROPERTY_REBEL_ENV_IDE_VERSION = "rebel.env.ide.version";
  public static final String PROPERTY_REBEL_VERSION = "rebel.version";
  public static final String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";

  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP     = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED      = "rebel.activation.eula.agreed";

  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION      = "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION      = "rebel.ide.newest.installed.version";

  // rebel.ide.disable_notifications=true
  private static final boolean NOTIFICATIONS_DISABLED = RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);

  public String getProperty(String key) {
    return null;
  }

  public CoreType getCoreType() {
    return CoreType.LEGACY;
  }

  public String getCoreVersion(){
    return "";
  }

  /**
   * Write-once: only the first call stores the current time in milliseconds; later calls keep that
   * value.
   */
  public static void setFirstInstallTimestamp() {
    LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
    if (!firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    // The false passed here is the preference's default for an unset flag; the stored value is
    // exactly the argument.
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }

  public static boolean getEulaFlag() {
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    // An absent value gives null instead of a Version; a stored string is parsed by the Version
    // constructor.
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    // Stored as version.toString(), which getIdeRecentInstalledVersion parses back into a Version.
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    // Same pattern as the recent version; nothing here compares the two, so the newest value is
    // whatever a caller last set.
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Long getFirstInstallTimestamp() {
    // The preference is created with a null default, hence the boxed, nullable Long before
    // setFirstInstallTimestamp has run.
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null).getValue();
  }

  @Nullable
  public ProxySettings getProxySettings(@NotNull URL url) {
    return null;
  }

  @Nullable
  public JRebelClientSettings.Product getProduct() {
    return null;
  }

  public boolean isNotificationsEnabled() {
    return !NOTIFICATIONS_DISABLED;
  }


  public void switchJRebelClientToGriffin() {}

  @Nullable
  public AgentSelection getAgentSelection() {
    return null;
  }
}
