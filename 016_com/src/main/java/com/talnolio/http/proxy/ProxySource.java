/*
 * Names each pairing of where a proxy lookup originates (context) with where the traffic goes
 * (destination): six constants cover all 2 × 3 pairs. Each Destination supplies its own target
 * URL. Licensing reads a property with no fallback, mixpanel reads a property with a default, and
 * generic uses a fixed address. getMetricsName joins the two metric names, so IDE_GENERIC gives
 * "proxy.ide-generic".
 */
package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.RebelConf;

public enum ProxySource {

	AGENT_LICENSING(Context.AGENT, Destination.LICENSING),
	IDE_LICENSING(Context.IDE, Destination.LICENSING),

	AGENT_MIXPANEL(Context.AGENT, Destination.MIXPANEL),
	IDE_MIXPANEL(Context.IDE, Destination.MIXPANEL),

	AGENT_GENERIC(Context.AGENT, Destination.GENERIC),
	IDE_GENERIC(Context.IDE, Destination.GENERIC);

	public enum Context {
		IDE("ide"),
		AGENT("agent");

		public final String metricsName;

		Context(final String metricsName) {
			this.metricsName = metricsName;
		}

	}

	public enum Destination {

		LICENSING("licensing") {
			@Override
			String getUrl() {
				return RebelConf.getProperty("rebel.license.url");
			}
		},
		MIXPANEL("mixpanel") {
			@Override
			String getUrl() {
				return RebelConf.getString("rebel.mixpanel.url", "https://api.segment.io/v1/");
			}
		},
		GENERIC("generic") {
			@Override
			String getUrl() {
				return "http://update.vendor.example/";
			}
		};

		public final String metricsName;

		Destination(final String metricsName) {
			this.metricsName = metricsName;
		}

		/**
		 * May return null, empty or blank when no property is set; HttpProxyHolder.triggerSave
		 * skips saving in that case.
		 */
		abstract String getUrl();
	}

	private final Context context;

	private final Destination destination;

	ProxySource(Context context, Destination destination) {
		this.context = context;
		this.destination = destination;
	}

	public String getMetricsName() {
		return "proxy." + this.context.metricsName + "-" + this.destination.metricsName;
	}

	/**
	 * Linear scan over the six constants, compared by identity; a null argument never matches and
	 * falls through to the exception.
	 */
	public static ProxySource getByContextAndDestination(Context context, Destination destination) {
		for (ProxySource source : ProxySource.values()) {
			if (source.context == context && source.destination == destination) {
				return source;
			}
		}
		throw new IllegalArgumentException("Unknown context and destination combination");
	}
}
