/*
 * Builds Apache HTTP clients preset with the proxy from the client settings, a shared user-agent
 * string and matching connect and socket timeouts. The constructor starts from HttpClientHelper's
 * default client, applies the proxy and user agent, and sets a 10-second timeout. Callers may
 * replace that timeout with withTimeout before calling build, which attaches the collected request
 * config and creates the client.
 */
package org.zeroturnaround.common.util;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

public class HttpClientBuilder {

	private final org.apache.http.impl.client.HttpClientBuilder builder;
	private final RequestConfig.Builder requestConfigBuilder;
	/**
	 * Shared by all instances and computed on first construction only; for example, the IntelliJ
	 * product with no plugin version gives "JRebel-for-IntelliJ/unknown".
	 */
	private static String userAgent;

	public HttpClientBuilder() {
		requestConfigBuilder = RequestConfig.custom();
		ProxyProvider proxy = JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider();
		builder = HttpClientHelper.defaultClient(0, proxy).setUserAgent(getUserAgent());
		// Ten seconds becomes 10000 ms, which reaches the int overload through the long overload's
		// narrowing cast.
		withTimeout(TimeUnit.SECONDS.toMillis(10));
	}

	private String getUserAgent() {
		if (userAgent == null) {
			userAgent = makeUserAgentName();
		}
		return userAgent;
	}

	private String makeUserAgentName() {
		JRebelClientSettings setting = JRebelClientAdapter.getInstance().getClientSettings();
		String productName = getProductName(setting.getProduct());
		String pluginVersion = StringUtils.defaultString(setting.getIdePluginVersion(), "unknown");
		return String.format("%s/%s", productName, pluginVersion);
	}

	/**
	 * Any product not listed here maps to the Standalone name.
	 */
	private static String getProductName(Product product) {
		switch (product) {
			case ECLIPSE:
				return "JRebel-for-Eclipse";
			case INTELLIJ:
				return "JRebel-for-IntelliJ";
			case NETBEANS:
				return "JRebel-for-NetBeans";
			case JDEVELOPER:
				return "JRebel-for-JDeveloper";
			default:
				return "JRebel-for-Standalone";
		}
	}

	/**
	 * One value in milliseconds serves as both the connect and the socket timeout; it takes effect
	 * only when build is called.
	 */
	public HttpClientBuilder withTimeout(int timeout) {
		requestConfigBuilder.setConnectTimeout(timeout).setSocketTimeout(timeout);
		return this;
	}

	public HttpClientBuilder withTimeout(long timeout) {
		return withTimeout((int) timeout);
	}

	/**
	 * The same underlying builder is reused, so a later withTimeout call affects only clients
	 * built after it.
	 */
	public CloseableHttpClient build() {
		return builder
				.setDefaultRequestConfig(requestConfigBuilder.build())
				.build();
	}
}
