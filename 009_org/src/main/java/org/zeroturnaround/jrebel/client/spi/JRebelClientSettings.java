/*
 * Abstract description of the client's host environment, which adapters implement. Alongside it
 * are static accessors for install-related preferences kept in PreferencesWrapper: first install
 * time, EULA agreement, and recent and newest installed IDE versions. It also assembles a metrics
 * property map and picks a per-product temp folder under the user home. Switching to Griffin is
 * gated on a RebelConf flag before the subclass hook runs. As a ProxyProvider it supplies no proxy
 * by default.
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
   * Preference keys used only by the static accessors below.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

  @NotNull
  public abstract CoreType getCoreType();

  public abstract String getCoreVersion();

  public abstract String getIdePluginVersion();

  @NotNull
  public abstract String getIdeName();

  public abstract String getIdeProduct();

  public abstract String getIdeVersion();

  public abstract String getIdePlatformVersion();

  /** Can return {@code null} if cannot be calculated. */
  @Nullable
  public Integer getJavaProjectsCount() {
    // Default when counting is unavailable; implementations that can count override it, as with
    // the servers count below.
    return null;
  }
  /** Can return {@code null} if cannot be calculated. */
  @Nullable
  public Integer getJavaServersCount() {
    return null;
  }

  public static void setFirstInstallTimestamp() {
    LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
    // Set once: later calls keep the earliest recorded time.
    if (! firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    // Reads fall back to false, so getEulaFlag is false until this has stored a value.
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }

  public static boolean getEulaFlag() {
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  /** Might be null. */
  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    // Null when never stored; otherwise the text saved by the setter is parsed back into a
    // Version.
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    // Stored via toString so the getter can rebuild it with new Version.
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  /** Might be null */
  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  /** might be null */
  @Nullable
  public static Long getFirstInstallTimestamp() {
    // Null until setFirstInstallTimestamp has run at least once.
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null).getValue();
  }

  /** Proxy settings for the given URL; none by default. */
  @Override
  @Nullable
  public ProxySettings getProxyFor(@NotNull URL url) {
    // Null means no proxy is supplied for the URL.
    return null;
  }

  @NotNull
  public abstract Product getProduct();

  public boolean isNotificationsEnabled() {
    // Notifications stay on unless the flag is set true; a missing flag defaults to false, which
    // leaves them enabled.
    return ! RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
  }

  /**
   * Final, so overriding classes cannot skip the disable check, which is re-read from RebelConf on
   * every call.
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

  protected abstract void switchJRebelClientToGriffinImpl();

  @Nullable public abstract AgentSelection getAgentSelection();

  @Nullable public abstract String getExternalAgentPath();

  @NotNull public abstract SyncOnBuildState isRemoteSyncOnBuild();

  public enum AgentSelection {
    GRIFFIN, LEGACY, EXTERNAL;
  }

  public enum SyncOnBuildState{
    /**
     * NOT_SUPPORTED carries a null metric value, distinguishing unsupported from disabled (false).
     */
    ENABLED(true), DISABLED(false), NOT_SUPPORTED(null);

    final Boolean metricValue;

    SyncOnBuildState(Boolean metricValue) {
      this.metricValue = metricValue;
    }

    public Boolean getMetricValue() {
      return metricValue;
    }
  }

  public Map<String, Object> getMetricsProperties() {
    // Insertion order is kept, so keys appear as put; entries may hold null values, such as the
    // counts.
    Map<String, Object> props = new LinkedHashMap<>();
    props.put("ide", getIdeName());
    props.put("ide-version", getIdeVersion());
    props.put("ide-product", getIdeProduct());
    props.put("ide.platform-version", getIdePlatformVersion());
    props.put("ide-plugin-version", getIdePluginVersion());
    props.put("ide.java-projects", getJavaProjectsCount()); // might be null
    props.put("ide.java-servers", getJavaServersCount()); // might be null
    return props;
  }

  @NotNull
  public File getIdeTempFolder() {
    // For example, an INTELLIJ product yields the user home plus ".intellij_temp".
    return new File(JRebelCommon.getUserHomeDir(), getTempFolderName());
  }

  private String getTempFolderName() {
    Product product = getProduct();

    // A null product throws NullPointerException here, before any case is matched.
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
      default:
        // Reached for any Product constant not listed above.
        throw new IllegalStateException("Unexpected product " + product);
    }
  }
}
