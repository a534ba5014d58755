package com.talnolio.http.proxy;

/**
 * Typesafe enumeration for represent multiple proxy types.
 */
public enum ProxyType {

	/**
	 * Use explicit no-proxy method.
	 */
	NO_PROXY("no-proxy"),
	/**
	 * Proxy provided by IDE plugin using various proxy settings protocols from IDE.
	 */
	IDE_PROXY("ide-proxy"),
	/**
	 * The default proxy store as defined by OS.
	 */
	SYSTEM_PROXY("system-proxy");

	private final String metricsName;

	ProxyType(String metricsName) {
		this.metricsName = metricsName;
	}

	public String getMetricsName() {
		return metricsName;
	}

	/**
	 * The name must match a constant name such as "NO_PROXY", not the metrics name "no-proxy".
	 * Null or an unknown name returns null instead of throwing.
	 */
	public static ProxyType getProxyType(String name) {
		try {
			return name == null ? null : ProxyType.valueOf(name);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

}
