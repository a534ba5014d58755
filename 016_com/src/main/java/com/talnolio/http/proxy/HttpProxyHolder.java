/*
 * Pairs a proxy provider with a destination and a context, and keeps one shared holder for each of
 * the three destinations. The static getters reach those holders through a lazily initialized
 * inner class, which builds the licensing, mixpanel and generic holders in that order using the
 * initializer chosen by the factory. triggerAllSave walks the three holders in that order. For
 * each one, triggerSave resolves the destination URL, asks the provider for settings for that URL
 * and writes them to preferences. getSource maps the holder's context and destination back to the
 * matching ProxySource constant.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.PreferencesProxyProvider;
import com.talnolio.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import com.talnolio.http.proxy.impl.ProxyInitializerFactory;

import java.net.ProxySelector;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

/**
 * Colector class for all proxy methods for all proxy contexts.
 */
public final class HttpProxyHolder {

	private static final Logger log = LoggerFactory.getLogger(HttpProxyHolder.class);

	private final ProxySource.Destination destination;

	private final ProxyProvider proxy;

	private final ProxySource.Context source;

	/**
	 * The JVM runs this class's initializer once, on the first access of INSTANCE, and the
	 * class-initialization lock makes the built instances visible to every thread without further
	 * synchronization.
	 */
	private static final class InstanceHolder {

		// Safe publication must be done here.
		private static final ProxyHolderInstances INSTANCE = createInstance(); // NOSONAR

		private static ProxyHolderInstances createInstance() {
			ProxySelector.getDefault();

			final ProxyInitializer initializer = ProxyInitializerFactory.getInstance();

			log.info("Using initializer for proxy creations: {}", initializer);

			// If any create call throws, class initialization fails: the first getter call gets an
			// ExceptionInInitializerError and later calls get NoClassDefFoundError.
			final HttpProxyHolder licensing = initializer.create(ProxySource.Destination.LICENSING);
			final HttpProxyHolder mixpanel = initializer.create(ProxySource.Destination.MIXPANEL);
			final HttpProxyHolder generic = initializer.create(ProxySource.Destination.GENERIC);

			return new ProxyHolderInstances(licensing, mixpanel, generic);
		}

	}

	private static final class ProxyHolderInstances {

		private final HttpProxyHolder licensing;

		private final HttpProxyHolder mixpanel;

		private final HttpProxyHolder generic;

		ProxyHolderInstances(HttpProxyHolder licensing, HttpProxyHolder mixpanel, HttpProxyHolder generic) {
			this.licensing = licensing;
			this.mixpanel = mixpanel;
			this.generic = generic;
		}

		/**
		 * Fixed order: licensing, mixpanel, generic. The list is fixed-size and backed by a new
		 * array on each call.
		 */
		List<HttpProxyHolder> all() {
			return Arrays.asList(licensing, mixpanel, generic);
		}
	}

	public HttpProxyHolder(ProxySource.Destination destination, ProxyProvider proxy, ProxySource.Context source) {
		this.destination = destination;
		this.proxy = proxy;
		this.source = source;
	}

	public static HttpProxyHolder getLicensingInstance() {
		return InstanceHolder.INSTANCE.licensing;
	}

	public static HttpProxyHolder getMixpanelInstance() {
		return InstanceHolder.INSTANCE.mixpanel;
	}

	public static HttpProxyHolder getGenericInstance() {
		return InstanceHolder.INSTANCE.generic;
	}

	public ProxyProvider getProxy() {
		return proxy;
	}

	public ProxySource.Context getProxyContext() {
		return source;
	}

	public ProxySource.Destination getProxyDestination() {
		return destination;
	}

	/**
	 * Every context and destination pair has a constant, so this throws IllegalArgumentException
	 * only when a field is null.
	 */
	public ProxySource getSource() {
		return ProxySource.getByContextAndDestination(source, destination);
	}

	/**
	 * Save proxy settings for all destinations for later use.
	 */
	public static void triggerAllSave() {
		for (HttpProxyHolder proxy : InstanceHolder.INSTANCE.all()) {
			proxy.triggerSave();
		}
	}

	/**
	 * Stores proxy configuration using {@link PreferencesProxyProvider} for given destination.
	 * <p>
	 * Does nothing if there is no URL for the destination.
	 */
	public void triggerSave() {
		String urlStr = destination.getUrl();
		log.debug("Trigger save proxy settings for {}", urlStr);
		// isBlank treats null, empty and whitespace-only strings alike. LICENSING reads a property
		// with no default, so it is the destination most likely to skip here.
		if (StringUtils.isBlank(urlStr)) {
			log.debug("No {} URL - Disabled forwarding proxy properties!", destination.metricsName);
			return;
		}
		try {
			// This local shadows the destination field, so the field is written as
			// this.destination below. A malformed URL and any provider or preferences failure land
			// in the catch, so triggerAllSave still moves on to the next holder.
			URL destination = new URL(urlStr);
			ProxySettings settings = proxy.getProxyFor(destination);
			log.info("Save {} proxy settings from {} to preferences: {}", this.destination.metricsName, proxy.getClass(),
					settings);
			PreferencesProxyProvider.saveProxySettings(settings, this.destination);
		} catch (Exception e) {
			log.error("Error saving proxy settings to preferences", e);
		}
	}
}
