/*
 * Helpers for the license-server connection and its proxy settings. goOnline and goOffline switch
 * the licensing mode and start or stop background seat reservation, showing the error text in a
 * dialog when the switch fails. Proxy settings are read from the IDE's HTTP configuration as
 * "-Dname=value" strings. proxyArgs appends them to a command line, enableProxy writes them into
 * this JVM's system properties, and disableProxy clears them.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicenseServerSeatReserver;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class LicenseServerUtils {

	private static Log log = LoggerManager.getInstance().getLogger("Settings");

	/**
	 * Property names cleared by disableProxy; they match the proxySet, host and port entries built
	 * by getProxyCmdLineProperties.
	 */
	private static String[] keys = { "proxySet", "http.proxyPort", "http.proxyHost", "https.proxyHost", "https.proxyPort" };

	public static void goOnline() {
		try {
			JRebelIntegration.getInstance().getLicensing().goOnline();
			// Only reached when the switch did not throw, so a failed goOnline never starts seat
			// reservation.
			startReservingSeat();
		}
		catch (Licensing.ActivationException e) {
			alert(e.getErrorText());
		}
	}

	public static void goOffline(int value) {
		try {
			JRebelIntegration.getInstance().getLicensing().goOffline(value);
			stopReservingSeat();
		}
		catch (Licensing.ActivationException e) {
			alert(e.getErrorText());
		}
	}

	public static String[] proxyArgs(String... otherArgs) {
		JRebelConfiguration conf = JRebelConfiguration.getDefault();

		// Proxy arguments are added only when passing them is enabled and a license server URL is
		// set; a null or blank URL returns the given arguments unchanged.
		if (!conf.passProxySettings().getValueOrDefault() || conf.licenseServerUrl().getValueOrDefault() == null) {
			return otherArgs;
		}

		// Works on a copy of the varargs array, so the caller's array is not modified when proxy
		// settings are appended.
		LinkedList<String> list = new LinkedList<String>(Arrays.asList(otherArgs));

		if (!conf.licenseServerUrl().getValueOrDefault().trim().isEmpty()) {
			String[] args;
			try {
				list.addAll(getProxySettings());
				args = list.toArray(new String[list.size()]);
				return args;
			}
			catch (IllegalStateException e) {
				/*
				 * ignoring. If we don't pass system properties- we don't pass
				 * anything at all
				 */
			}
			catch (Exception e) {
				new IdeaBalloon(e.getMessage(), Level.INFO, false).show();
				log.error(e);
			}
		}
		return otherArgs;
	}

	public static List<String> getProxySettings() {
		// Any Throwable, including errors from the IDE platform, becomes an empty list, so callers
		// add no proxy settings rather than fail.
		try {
			return getProxyCmdLineProperties();
		}
		catch (Throwable e) {
			log.log("Proxy settings could not be asked from platform");
			return Collections.emptyList();
		}
	}

	public static List<String> getProxyCmdLineProperties() {
		List<String> proxy = new ArrayList<String>();
		HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
		if (httpConfigurable.USE_HTTP_PROXY) {
			proxy.add("-DproxySet=true");
			// The same host and port serve both HTTP and HTTPS; for example, port 8080 yields
			// "-Dhttp.proxyPort=8080" and "-Dhttps.proxyPort=8080".
			proxy.add("-Dhttp.proxyHost=" + httpConfigurable.PROXY_HOST);
			proxy.add("-Dhttp.proxyPort=" + httpConfigurable.PROXY_PORT);
			proxy.add("-Dhttps.proxyHost=" + httpConfigurable.PROXY_HOST);
			proxy.add("-Dhttps.proxyPort=" + httpConfigurable.PROXY_PORT);

			// Credentials are added only when the IDE keeps the proxy password and a login name is
			// set.
			if (httpConfigurable.KEEP_PROXY_PASSWORD && StringUtil.isNotEmpty(httpConfigurable.PROXY_LOGIN)) {
				proxy.add("-Dproxy.authentication.username=" + httpConfigurable.PROXY_LOGIN);
				proxy.add("-Dproxy.authentication.password=" + httpConfigurable.getPlainProxyPassword());
			}
		}
		return proxy;
	}

	private static void alert(String text) {
		JScrollPane scrollPane = new JScrollPane(new JLabel(text));
		scrollPane.setPreferredSize(new Dimension(500, 600));
		JTextArea textArea = new JTextArea(text);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setMargin(new Insets(5, 5, 5, 5));
		// The text area replaces the label as the viewport view, so long error text wraps at word
		// boundaries inside the 500 by 600 scroll pane.
		scrollPane.getViewport().setView(textArea);
		Object message = scrollPane;
		JOptionPane.showMessageDialog(null, message, "JRebel license server", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void startReservingSeat() {
		log.log("Starting to reserve License Server seat.");
		JRebelLicensing licensing = JRebelIntegration.getInstance().getLicensing();
		LicenseServerSeatReserver.start(licensing);
	}

	public static void stopReservingSeat() {
		log.log("Stopped reserving License Server seat");
		LicenseServerSeatReserver.stop();
	}

	public static void enableProxy() {
		log.debug("Proxy enabled.");
		for (String property : getProxySettings()) {
			// Splitting with a limit of 2 keeps any "=" inside the value. For example,
			// "-Dhttp.proxyPort=8080" gives the key "http.proxyPort" once the "-D" prefix is
			// stripped, and the value "8080".
			String[] parts = property.split("=", 2);
			String key = parts[0];
			if (key.startsWith("-D")) {
				key = key.substring(2);
			}
			// never write the proxy password to the log
			log.debug(key + " " + (key.contains("password") ? "****" : parts[1]));
			System.setProperty(key, parts[1]);
		}
	}

	public static void disableProxy() {
		log.debug("Proxy disabled.");
		for (String name : keys) {
			System.clearProperty(name);
		}
	}
}
