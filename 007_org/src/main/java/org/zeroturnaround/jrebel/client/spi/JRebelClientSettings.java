package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Static members keep plugin state in Java Preferences, so it survives IDE restarts; abstract
 * members describe the running IDE.
 */
public abstract class JRebelClientSettings implements ProxyProvider {

	/**
	 * Holds the first install time of JRebel IDE plugin.
	 * The value consists of Java's current time millis.
	 */
	private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";

	/**
	 * Describes whether end user has agreed to JRebel EULA.
	 */
	private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";

	/**
	 * Recent JRebel IDE plugin installed version. Value is not valid when JRebel was not installed before or
	 * {@link #setIdeRecentInstalledVersion(Version)} was not called before.
	 */
	private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";

	/**
	 * the newest JRebel IDE plugin installed version. Value is not valid when JRebel was not installed before or
	 * {@link #setIdeNewestInstalledVersion(Version)} was not called before.
	 */
	private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

	public enum Product {
		ECLIPSE,
		INTELLIJ,
		NETBEANS,
		JDEVELOPER,
		STANDALONE,
		VSCODE
	}

	/**
	 * Return JRebel-Core type that is running in background.
	 * In case core is not initialized, -rebel-legacy.jar is assumed
	 * and {@link CoreType#LEGACY} is returned back,
	 * which indicates that -rebel-legacy.jar is running in background.
	 *
	 * @return type of core that is currently running.
	 */
	@NotNull
	public abstract CoreType getCoreType();

	/**
	 * @return version of active JRebel-Core API that is used
	 */
	public abstract String getCoreVersion();

	/**
	 * @return version of JRebel IDE plugin or <code>null</code> if is not known
	 */
	public abstract String getIdePluginVersion();

	/**
	 * @return name of currently used ide e.g. "Intellj IDEA"
	 */
	@NotNull
	public abstract String getIdeName();

	/**
	 * @return identification token of specific product distribution.
	 */
	public abstract String getIdeProduct();

	/**
	 * @return ide platform's version that is reported by IDE plugin.
	 */
	public abstract String getIdePlatformVersion();

	/**
	 * @return version of IDE that current plugin is running on.
	 */
	public abstract String getIdeVersion();

	/**
	 * @return number of IDE modules with JRebel plugin and Java classpath
	 */
	@Nullable
	public Integer getJavaProjectsCount() {
		// This is the default for IDEs that do not count projects. The null goes into the metrics
		// map as is.
		return null;
	}

	/**
	 * @return number of configured servers
	 */
	@Nullable
	public Integer getJavaServersCount() {
		return null;
	}

	/**
	 * Stores the first start timestamp of IDE plugin into Java Preferences. It is done only if it wasn't done before.
	 * Explicitly stored timestamp under this rebel.first.install.timestamp key is needed in order to store the
	 * moment when IDE plugin was <b>first time installed</b>.
	 */
	public static void setFirstInstallTimestamp() {
		// Only the first call stores a time. Later calls leave the value untouched, so it records
		// the first install rather than the latest start.
		final LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
		if (!firstInstall.isPresent()) {
			firstInstall.setValue(System.currentTimeMillis());
		}
	}

	/**
	 * Sets the EULA agreement was accepted flag.
	 *
	 * @param eulaFlag flag whether EULA was accepted by user
	 */
	public static void setEulaFlag(final boolean eulaFlag) {
		PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
	}

	/**
	 * Returns the EULA agreement was accepted flag.
	 *
	 * @return flag whether EULA was accepted by user
	 */
	public static boolean getEulaFlag() {
		return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
	}

	/**
	 * Return <code>recent</code> JRebel plugin version, were they come from disk.
	 *
	 * @return recent JRebel plugin version (may return <code>null</code>)
	 */
	@Nullable
	public static Version getIdeRecentInstalledVersion() {
		// Null when nothing was ever stored. Otherwise the string written by the setter is parsed
		// back into a Version.
		final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
		return version == null ? null : new Version(version);
	}

	/**
	 * Sets <code>recent</code> JRebel plugin version, in fact - current version.
	 * This also ensures, that this version is visible over next restarts of IDE.
	 */
	public static void setIdeRecentInstalledVersion(@NotNull final Version version) {
		// Stored as Version.toString(), which the getter must be able to parse back.
		PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
	}

	/**
	 * Return <code>newest</code> JRebel plugin version ever installed, were set.
	 *
	 * @return newest JRebel plugin version (may return <code>null</code>)
	 */
	@Nullable
	public static Version getIdeNewestInstalledVersion() {
		final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
		return version == null ? null : new Version(version);
	}

	/**
	 * Sets <code>newest</code> JRebel plugin version ever installed.
	 */
	public static void setIdeNewestInstalledVersion(@NotNull final Version version) {
		// Stored unconditionally; comparing against the current stored value is left to the
		// caller.
		PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
	}

	/**
	 * Returns the timestamp when plugin was first time installed.
	 *
	 * @return Long object consisting of timestamp in millis or <code>null</code> when timestamp was not explicitly stored yet.
	 */
	@Nullable
	public static Long getFirstInstallTimestamp() {
		final LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
		return firstInstall.getValue();
	}

	/**
	 * The rebel.env.* value (or rebel.version) that describes this IDE, from the getters above;
	 * null for any other key.
	 */
	public String getProperty(String key) {
		if ("rebel.env.ide".equals(key)) {
			return getIdeName();
		} else if ("rebel.env.ide.product".equals(key)) {
			return getIdeProduct();
		} else if ("rebel.env.ide.version".equals(key)) {
			return getIdeVersion();
		} else if ("rebel.env.ide.plugin.version".equals(key)) {
			return getIdePluginVersion();
		} else if ("rebel.version".equals(key)) {
			return getCoreVersion();
		}
		return null;
	}

	/**
	 * Using default implementation. see the proxy-provider mechanism
	 *
	 * @param url URL where the proxy is used
	 * @return {@link ProxySettings} used for the {@link URL}
	 */
	@Override
	@Nullable
	public ProxySettings getProxyFor(@NotNull final URL url)
	{
		// The default yields no proxy. NightlyLookup passes this null on to its HTTP client
		// builder.
		return null;
	}

	/**
	 * Return current JRebel product that works under.
	 *
	 * @return concrete JRebel product.
	 */
	@NotNull
	public abstract Product getProduct();

	/**
	 * Checks whether the notifications should be shown in IDE or not (default: true).
	 *
	 * @return true if we should show the notifications.
	 */
	public boolean isNotificationsEnabled() {
		// The configuration key disables notifications, so its value is negated; an absent key
		// means notifications are enabled.
		return !RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
	}

	/**
	 * Switches JRebel client to Griffin agent, unless agent auto-switching is disabled.
	 */
	public final void switchJRebelClientToGriffin() {
		// The method is final so every implementation honours the auto-switch setting. Subclasses
		// put the switch itself in switchJRebelClientToGriffinImpl.
		if (isAgentSwitchingDisabled()) {
			return;
		}
		switchJRebelClientToGriffinImpl();
	}

	private boolean isAgentSwitchingDisabled() {
		return RebelConf.getBooleanOrDefault("rebel.ide.external_agent.disable_autoswitch", false);
	}

	protected abstract void switchJRebelClientToGriffinImpl();

	public enum AgentSelection { GRIFFIN, LEGACY, EXTERNAL }

	@Nullable
	public abstract AgentSelection getAgentSelection();

	@Nullable
	public abstract String getExternalAgentPath();

	@Nullable
	public abstract Boolean isRemoteSyncOnBuild();

	public Map<String, Object> getMetricsProperties() {
		// LinkedHashMap keeps keys in the order they are put below. Values may be null.
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		// Values come from the adapter's current settings rather than from this object. Before an
		// adapter exists, they are the wrapper's defaults.
		JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();
		props.put("ide", clientSettings.getIdeName());
		props.put("ide-version", clientSettings.getIdeVersion());
		props.put("ide-product", clientSettings.getIdeProduct());
		props.put("ide.platform-version", clientSettings.getIdePlatformVersion());
		props.put("ide-plugin-version", clientSettings.getIdePluginVersion());
		// Null unless the IDE overrides the counting methods.
		props.put("ide.java-projects", clientSettings.getJavaProjectsCount());
		props.put("ide.java-servers", clientSettings.getJavaServersCount());
		return props;
	}
}
