/*
 * Abstract base for IDE-specific client settings. Subclasses report the IDE's identity, product,
 * agent choice and sync-on-build state. Static helpers read and write shared preferences through
 * the PreferencesWrapper singleton: the first-install time, the EULA flag, and the recent and
 * newest installed IDE versions. Metric properties and the temp folder path are built from the
 * abstract getters. Switching to Griffin goes through a final gate that checks a configuration
 * flag before calling the subclass hook.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public abstract class JRebelClientSettings implements ProxyProvider {

  /**
   * Preference keys; the two version keys hold Version.toString() strings and the timestamp holds
   * epoch milliseconds.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

  // IDE

  @NotNull
  public abstract CoreType getCoreType();
  public abstract String getCoreVersion();

  public abstract String getIdePluginVersion();

  @NotNull
  public abstract String getIdeName(); // "IntelliJ IDEA"
  public abstract String getIdeProduct(); // "IC"
  public abstract String getIdeVersion(); // "13.1.3"

  /**
   * The version of IDE's platform, on top of which the product is built. e.g. "131.742" for IntelliJ IDEA 13.1.3
   */
  public abstract String getIdePlatformVersion();
  
  /**
   * Both counts return null unless a subclass overrides them, and that null is still put into the
   * metrics map under its key.
   */
  @Nullable
  public Integer getJavaProjectsCount() { return null; }
  @Nullable
  public Integer getJavaServersCount() { return null; }

  // Shared Preferences API

  public static void setFirstInstallTimestamp() {
    // The null default lets isPresent() tell a stored timestamp apart from none.
    LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
    // Writes only when nothing is stored, so repeated calls keep the earliest recorded time.
    if (!firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }
  public static boolean getEulaFlag() {
    // Reads false when the flag was never stored.
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    // An absent preference yields null instead of being parsed; a stored string is handed to the
    // Version constructor as is.
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    // Stored via toString(), so reading it back depends on Version parsing its own toString()
    // output.
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  /**
   * Get the first install time, or {@code null} if it has not been stored.
   */
  @Nullable
  public static Long getFirstInstallTimestamp() {
    // The null default means a never-written timestamp comes back as null rather than zero.
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null).getValue();
  }

  // Proxy API

  @Override
  @Nullable
  public ProxySettings getProxyFor(@NotNull URL url) {
    // Returns null for every URL unless a subclass overrides it.
    return null;
  }

  // Agent

  @NotNull
  public abstract Product getProduct();

  /**
   * Whether notifications should be made visible in the IDE. Disabled by the
   * {@code rebel.ide.disable_notifications} configuration flag.
   */
  public boolean isNotificationsEnabled() {
    // Inverts the flag: notifications stay on unless rebel.ide.disable_notifications is set to
    // true.
    return !RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
  }

  /**
   * Being final, this check cannot be overridden; subclasses supply only
   * switchJRebelClientToGriffinImpl, which is skipped when
   * rebel.ide.external_agent.disable_autoswitch is true.
   */
  public final void switchJRebelClientToGriffin() {
    if (isAgentSwitchingDisabled()) {
      return;
    }
    switchJRebelClientToGriffinImpl();
  }

  private boolean isAgentSwitchingDisabled() {
    return RebelConf.getBooleanOrDefault("rebel.ide.external_agent.disable_autoswitch", false);
  }

  /**
   * Switches JRebel client to use JRebel Griffin agent.
   */
  protected abstract void switchJRebelClientToGriffinImpl();

  @Nullable
  public abstract AgentSelection getAgentSelection();

  /**
   * Path to a locally-installed (external) Rebel agent, if used.
   */
  @Nullable
  public abstract String getExternalAgentPath();

  @NotNull
  public abstract SyncOnBuildState isRemoteSyncOnBuild();

  public enum AgentSelection {
    GRIFFIN,
    LEGACY,
    EXTERNAL
  }
  
  /**
   * metricValue is true for ENABLED, false for DISABLED and null for NOT_SUPPORTED, so the metric
   * can show that support is absent.
   */
  public enum SyncOnBuildState {
    ENABLED(true),
    DISABLED(false),
    NOT_SUPPORTED(null);

    final Boolean metricValue;

    SyncOnBuildState(Boolean metricValue) {
      this.metricValue = metricValue;
    }

    public Boolean getMetricValue() {
      return metricValue;
    }
  }

  // Metrics

  public Map<String, Object> getMetricsProperties() {
    // LinkedHashMap keeps keys in insertion order; values may be null, as with the default project
    // and server counts.
    Map<String, Object> props = new LinkedHashMap<String, Object>();
    props.put("ide", getIdeName());
    props.put("ide-version", getIdeVersion());
    props.put("ide-product", getIdeProduct());
    props.put("ide.platform-version", getIdePlatformVersion());
    props.put("ide-plugin-version", getIdePluginVersion());
    props.put("ide.java-projects", getJavaProjectsCount());
    props.put("ide.java-servers", getJavaServersCount());
    return props;
  }

  // Temporary folder

  @NotNull
  public File getIdeTempFolder() {
    // For example, an INTELLIJ product gives the folder .intellij_temp inside the user home
    // directory.
    return new File(JRebelCommon.getUserHomeDir(), getTempFolderName());
  }

  private String getTempFolderName() {
    Product product = getProduct();
    switch (product) {
    case ECLIPSE:
      return ".eclipse_temp";
    case NETBEANS:
      return ".nb_jrcpy";
    case INTELLIJ:
      return ".intellij_temp";
    case JDEVELOPER:
      return ".jdeveloper_temp";
    case STANDALONE:
      return ".standalone_temp";
    // Any Product constant not listed above ends up here and throws.
    default:
      throw new IllegalStateException("Unexpected product " + product);
    }
  }
}
