package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.jrebel.ide.common.CoreType;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Until the static instance is assigned, getInstance hands out wrapper objects that forward to it
 * later.
 */
public abstract class JRebelClientAdapter {

	// While this is not set, getInstance() returns a smart wrapper which tries to delegate to the actual
	// implementation of JRebelClientAdapter once the instance is ready.
	protected volatile static JRebelClientAdapter instance;

	/**
	 * Fallback adapter that reflectively looks up the current instance on each call.
	 */
	private static final class JRebelSmartWrapper extends JRebelClientAdapter {

		private final Field field;

		private JRebelSmartWrapper() throws Exception {
			// Resolving the field once here means a missing field surfaces as an Error from
			// getInstance, not on every call.
			field = JRebelClientAdapter.class.getDeclaredField("instance");
		}

		/**
		 * The field is read on every call, so a wrapper obtained early starts delegating as soon
		 * as instance is set. Returns null both before that and when reflection fails.
		 */
		private JRebelClientAdapter getCurrentInstance() {
			try {
				field.setAccessible(true);
				return (JRebelClientAdapter) field.get(null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void asyncSaveConfiguration(JRebelConfiguration config) {
			JRebelClientAdapter theAdapter = getCurrentInstance();
			// With no instance yet, the save is dropped without notice.
			if (theAdapter != null) {
				theAdapter.asyncSaveConfiguration(config);
			}
		}

		@Override
		@NotNull
		public JRebelClientSettings getClientSettings() {
			// With no instance, a fresh settings object is returned on each call. It reports
			// LEGACY core and STANDALONE product as documented, an empty IDE name to honour
			// @NotNull, and null elsewhere. Switching to Griffin does nothing, and getProxyFor
			// keeps the base null.
			JRebelClientAdapter theAdapter = getCurrentInstance();
			if (theAdapter != null) {
				return theAdapter.getClientSettings();
			} else {
				//doing a fake implementation, until the instance is available.
				return new JRebelClientSettings() {

					@Override
					@NotNull
					public CoreType getCoreType() {
						return CoreType.LEGACY;
					}

					@Override
					public String getCoreVersion() {
						return null;
					}

					@Override
					public String getIdePluginVersion() {
						return null;
					}

					@Override
					@NotNull
					public String getIdeName() {
						return "";
					}

					@Override
					public String getIdeProduct() {
						return null;
					}

					@Override
					public String getIdePlatformVersion() {
						return null;
					}

					@Override
					public String getIdeVersion() {
						return null;
					}

					@NotNull
					@Override
					public JRebelClientSettings.Product getProduct() {
						return JRebelClientSettings.Product.STANDALONE;
					}

					@Override
					public AgentSelection getAgentSelection() {
						return null;
					}

					@Override
					protected void switchJRebelClientToGriffinImpl() {
					}

					@Override
					public String getExternalAgentPath() {
						return null;
					}

					@Override
					public Boolean isRemoteSyncOnBuild() {
						return null;
					}
				};
			}
		}

		@Override
		public String toString() {
			// Prints [null] until an instance is set.
			return JRebelSmartWrapper.class.getName() + '[' + getCurrentInstance() + ']';
		}
	}

	/**
	 * Returns implementation of JRebelClientAdapter. If no implementation is available at the moment,
	 * a smart wrapper is returned that delegates once an implementation is available.
	 *
	 * @return JRebelClientAdapter instance.
	 */
	public static JRebelClientAdapter getInstance() {
		try {
			// While instance is null, each call builds a new wrapper. getLogger is not overridden,
			// so loggers created this early come straight from Log.
			return instance == null ? new JRebelSmartWrapper() : instance;
		} catch (Exception ex) {
			throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);
		}
	}

	public JRebelClientAdapter() {
	}

	public abstract void asyncSaveConfiguration(JRebelConfiguration config);

	public Log getLogger(Class<?> klass) {
		return Log.getInstance(klass);
	}

	/**
	 * Creates an {@link Exception} instance with the given message.
	 *
	 * @param message exception message
	 * @return created instance of {@link Exception} class for message
	 */
	public Exception newException(final String message) {
		return new Exception(message);
	}

	public abstract JRebelClientSettings getClientSettings();

	// Log shortcuts of the older adapter API; an adapter may send them elsewhere (e.g. its own log file).
	public void error(Throwable e) {
		getLogger(JRebelClientAdapter.class).error(e);
	}

	public void error(String message) {
		getLogger(JRebelClientAdapter.class).error(message);
	}

	public void warn(String message) {
		getLogger(JRebelClientAdapter.class).warn(message);
	}

	public void info(String message) {
		getLogger(JRebelClientAdapter.class).info(message);
	}

	public void debug(String message) {
		getLogger(JRebelClientAdapter.class).debug(message);
	}

	public void trace(String message) {
		getLogger(JRebelClientAdapter.class).trace(message);
	}

	public void trace(String message, Throwable t) {
		getLogger(JRebelClientAdapter.class).trace(message, t);
	}

	/**
	 * The first proxy that the default selector offers for the URI (may be DIRECT), or null.
	 */
	public java.net.Proxy getProxy(java.net.URI uri) {
		java.util.List<java.net.Proxy> proxies = java.net.ProxySelector.getDefault().select(uri);
		return proxies != null && !proxies.isEmpty() ? proxies.get(0) : null;
	}

	/**
	 * Opens the URL in the system browser; false when that is not possible. IDE adapters override it.
	 */
	public boolean openUrlInExternalBrowser(String urlString) {
		try {
			if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
				java.awt.Desktop.getDesktop().browse(new java.net.URI(urlString));
				return true;
			}
		} catch (Exception e) {
			error(e);
		}
		return false;
	}
}
