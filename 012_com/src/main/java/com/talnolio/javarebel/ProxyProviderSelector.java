/*
 * Adapts a ProxyProvider to java.net.ProxySelector so that the HTTP client's route planner can
 * choose a proxy per URI. select asks the provider for settings and returns a one-element list
 * holding either an HTTP proxy at the given host and port or NO_PROXY. connectFailed only logs.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

final class ProxyProviderSelector extends ProxySelector {
	private ProxyProvider provider;

	ProxyProviderSelector(ProxyProvider proxyProvider) {
		this.provider = proxyProvider;
	}

	public List<Proxy> select(URI uri) {
		try {
			// An IOException here, such as MalformedURLException from toURL, is rethrown as
			// IllegalStateException.
			ProxySettings proxysettings = this.provider.getProxyFor(uri.toURL());
			return Collections
					.singletonList(proxysettings != null ? new Proxy(
							Proxy.Type.HTTP, new InetSocketAddress(
									proxysettings.proxyHost,
									proxysettings.proxyPort)) : Proxy.NO_PROXY);

		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes the same choice as select, but returns the proxy itself instead of a list.
	 */
	private Proxy resolveProxy(URI uri) throws IOException {
		ProxySettings proxySettings = this.provider.getProxyFor(uri.toURL());
		if (proxySettings == null) {
			return Proxy.NO_PROXY;
		}

		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
				proxySettings.proxyHost, proxySettings.proxyPort));
	}

	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		LicenseServerClients.logger.debug(
				"Connect failed to uri: {}, addr: {}", new Object[] { uri, sa,
						ioe });
	}
}
