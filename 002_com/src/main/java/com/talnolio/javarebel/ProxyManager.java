/*
 * Keeps three lazily created static ProxyManager instances, one per destination. Each pairs a
 * destination with a connection factory that resolves its proxy and with an integration kind. The
 * first getter call builds all three through a reflectively loaded initializer, unless initialize
 * was already called with one. The resolved proxy for each destination can then be written to
 * preferences.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;

/**
 * Holds the proxies for licensing, Mixpanel and generic connections.
 */

public final class ProxyManager {

	private static final Logger logger = LoggerFactory.getLogger(ProxyManager.class);

	private final ProxyDestination target;

	private final UriConnectionFactory proxySelector;
	private final IntegrationKind settings;

	private static volatile ProxyManager licensingProxy = null;
	private static volatile ProxyManager mixpanelProxy = null;
	private static volatile ProxyManager genericProxy = null;

	public ProxyManager(
			ProxyDestination target,
			UriConnectionFactory proxySelector,
			IntegrationKind settings
	) {
		this.target = target;
		this.proxySelector = proxySelector;
		this.settings = settings;
	}

	/**
	 * Only licensingProxy is checked, since initialize sets it along with the other two; the lock
	 * keeps two first callers from both building them.
	 */
	private static synchronized void ensureInitialized() {
		if (licensingProxy == null) {
			initialize(createInitializer());
		}
	}

	/**
	 * Can be called directly to supply a different initializer; it replaces all three instances
	 * without taking the lock that ensureInitialized uses.
	 */
	public static void initialize(ChangeSetRegistry initializer) {
		ProxySelector.getDefault();
		logger.info("Using initializer for proxy creations: {}", initializer);
		licensingProxy = initializer.transform(ProxyDestination.LICENSING);
		mixpanelProxy = initializer.transform(ProxyDestination.MIXPANEL);
		genericProxy = initializer.transform(ProxyDestination.GENERIC);
	}

	private static ChangeSetRegistry createInitializer() {
		try {
			// Needs a class of that name with a no-argument constructor; any failure becomes an
			// IllegalStateException.
			return (ChangeSetRegistry) Class
					.forName("com.talnolio.javarebel.CoreProxyInitializer")
					.getDeclaredConstructor()
					.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("ProxyInitializerImpl not found", e);
		}
	}

	public static ProxyManager getLicensingProxy() {
		ensureInitialized();
		return licensingProxy;
	}

	public static ProxyManager getMixpanelProxy() {
		ensureInitialized();
		return mixpanelProxy;
	}

	public static ProxyManager getGenericProxy() {
		ensureInitialized();
		return genericProxy;
	}

	public UriConnectionFactory getProxySelector() {
		return this.proxySelector;
	}

	public ProxyTarget createSettingsStore() {
		return ProxyTarget.find(this.settings, this.target);
	}

	public static void saveAllProxySettings() {
		ensureInitialized();
		for (ProxyManager proxy : Arrays.asList(licensingProxy, mixpanelProxy, genericProxy)) {
			proxy.saveProxySettings();
		}
	}

	public void saveProxySettings() {
		String url = target.getName();
		logger.debug("Trigger save proxy settings for {}", url);
		// A destination with no URL is skipped.
		if (url == null || url.isEmpty()) {
			logger.debug("No {} URL - Disabled forwarding proxy properties!", target.displayName);
			return;
		}
		try {
			// Resolves the proxy for the destination URL and stores it under that destination. Any
			// exception is logged and not rethrown, so saveAllProxySettings still reaches the
			// remaining destinations.
			com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost proxy = proxySelector.connect(URI.create(url));
			logger.info("Save {} proxy settings from {} to preferences: {}", target.displayName, proxySelector.getClass(), proxy);
			PreferencesProxyProvider2.writeProxy(proxy, target);
		} catch (Exception e) {
			logger.error("Error saving proxy settings to preferences", e);
		}
	}
}
