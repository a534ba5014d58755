/*
 * Answers the JRebel client's questions about the running IDE as strings. It returns a fixed IDE
 * name, the product code and version strings from the application info, the plugin version and the
 * sync-on-build setting. One instance is created eagerly and shared through getInstance, and any
 * other property yields null.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;

/**
 * The options with which the IntelliJ IDEA plugin gives additional information
 * about the IDE while it is running.
 */
@SuppressWarnings("deprecation")
public class IntellijEnvironmentOptions implements EnvironmentOptions {

	private static EnvironmentOptions instance = new IntellijEnvironmentOptions();
	/**
	 * Application info is fetched once at class load and reused by every property lookup.
	 */
	private static final ApplicationInfo info = ApplicationInfo.getInstance();

	private IntellijEnvironmentOptions() {
	}

	public static EnvironmentOptions getInstance() {
		return instance;
	}

	/**
	 * @return the value of the property or null if unavailable
	 */
	@Override
	public String getProperty(Property property) {
		switch (property) {
			case PROPERTY_IDE:
				return "intellij";
			case PROPERTY_IDE_PRODUCT:
				return info.getBuild().getProductCode();
			case PROPERTY_IDE_VERSION:
				// Major "1" and minor "2" give "1.2".
				return info.getMajorVersion() + "." + info.getMinorVersion();
			case PROPERTY_IDE_PLUGIN_VERSION:
				return JRebelIdeaPlugin.getVersion();
			case PROPERTY_IDE_PLATFORM_VERSION:
				// Both build numbers are formatted with %d, so a baseline of 1 and build 2 give
				// "1.2".
				return String.format("%d.%d", info.getBuild().getBaselineVersion(), info.getBuild().getBuildNumber());
			case PROPERTY_SYNC_AUTOMATICALLY:
				// The sync-on-build flag is passed on as the text "true" or "false".
				return Boolean.toString(RemoteIdeStorageHelper.isSyncOnBuild());
			default:
				return null;
		}
	}

}
