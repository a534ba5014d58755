/*
 * Helpers for a JRebel plugin in IntelliJ IDEA: finding a visible IDE window, finding or creating
 * jrebel.properties, reading rebel.stats.time, a null-safe equality check and checks for whether a
 * host is local. getJRebelStatsTime chains findJRebelProperties into getStatsTime. The properties
 * lookup reads the configured rebel path from JRebelSettingsState.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.settings.Constants;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class Util {

	private static final Logger log = Logger.getInstance("#com.talnolio.javarebel.idea.plugin.Util");

	public static JFrame findVisibleFrame() {
		return findVisibleFrame(null);
	}

	/**
	 * With a project, the IDE's own frame for it is returned; otherwise the first visible JFrame
	 * among all AWT frames, or null if there is none.
	 */
	public static synchronized JFrame findVisibleFrame(Project project) {
		if (project != null) {
			return WindowManager.getInstance().getFrame(project);
		}
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame instanceof JFrame) {
				return (JFrame) frame;
			}
		}
		return null;
	}

	public static File findJRebelPropertiesDir() {
		return JRebelCommon.getUserHomeDir();
	}

	public static File findJRebelMetadataDir() {
		String rebelPath = JRebelSettingsState.getRebelPath();
		File jrebelPath = new File(rebelPath);
		return jrebelPath.getParentFile();
	}

	/**
	 * mkdir creates only the last directory level, not missing parents.
	 */
	public static File ensureJRebelPropertiesDir() {
		File rebelUserDir = findJRebelPropertiesDir();
		if (!rebelUserDir.exists()) {
			rebelUserDir.mkdir();
		}
		return rebelUserDir;
	}

	/**
	 * Checks the user directory first, then conf beside the configured JRebel file, and finally
	 * creates an empty file in the user directory.
	 */
	public static File findJRebelProperties() {
		File userJRebelDir = findJRebelPropertiesDir();
		File userJRebelProps = new File(userJRebelDir, "jrebel.properties");
		if (userJRebelProps.exists()) {
			return userJRebelProps;
		}

		File jrebelFile = new File(JRebelSettingsState.getRebelPath());
		File jrebelDir = jrebelFile.getParentFile();
		File confDir = new File(jrebelDir, "conf");
		File jrebelProps = new File(confDir, "jrebel.properties");
		if (jrebelProps.exists()) {
			return jrebelProps;
		} else {
			ensureJRebelPropertiesDir();
			try {
				// Returns null when creation fails, throws, or yields an unwritable file.
				if (userJRebelProps.createNewFile()) {
					if (userJRebelProps.canWrite()) {
						return userJRebelProps;
					}
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static int getJRebelStatsTime() {
		File f = findJRebelProperties();
		return getStatsTime(f);
	}

	/**
	 * Any failure falls back to the default, including a null file, a missing key, or a
	 * non-numeric value such as "abc".
	 */
	public static int getStatsTime(File f) {
		Properties p = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			p.load(fis);
			return Integer.parseInt(p.getProperty("rebel.stats.time", String.valueOf(Constants.DEFAULT_REDEPLOY_TIME)));
		} catch (Exception e) {
			log.info("JRebel: Failed to read rebel.stats.time parameter from file: " + f);
			return Constants.DEFAULT_REDEPLOY_TIME;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null-safe: two nulls are equal; a null first argument with a non-null second is not.
	 */
	public static boolean equals(Object first, Object second) {
		if (first == second) {
			return true;
		}

		if (first != null && first.equals(second)) {
			return true;
		}

		return false;
	}

	/**
	 * Check if url points to localhost.
	 */
	public static boolean isUrlOnLocalhost(String url) {
		URL parsedUrl = null;
		try {
			parsedUrl = new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
		return isLocalhost(parsedUrl.getHost());
	}

	/**
	 * Check if hostname points to localhost.
	 */
	public static boolean isLocalhost(String host) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
				return true;
			}
			// Counts an address as local when it is bound to one of this machine's interfaces;
			// failed name lookups give false.
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (Exception e) {
			return false;
		}
	}

}
