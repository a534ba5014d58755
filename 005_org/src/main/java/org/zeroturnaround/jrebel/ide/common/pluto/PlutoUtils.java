/*
 * Static helpers on an enum with no constants: readResource loads a text resource next to this
 * class as UTF-8, and getOSName maps the running platform to one of two labels, or to null.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

public enum PlutoUtils {
	;
	public final static String RESOURCE_CLI = "manual_cli.txt";
	public final static String RESOURCE_REMOTE = "manual_remote.txt";

	/**
	 * Returns null when the resource is absent; the stream is closed on every path, and read
	 * failures are rethrown unchecked.
	 */
	public static String readResource(String resourceName) {
		InputStream in = PlutoUtils.class.getResourceAsStream(resourceName);
		if (in == null) {
			return null;
		}
		try {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException ex) {
			throw new RuntimeException("Can't read '" + resourceName + "'", ex);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	public static String getOSName() {
		if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
			return "linux and mac os";
		} else if (SystemUtils.IS_OS_WINDOWS) {
			return "windows";
		} else {
			return null;
		}
	}
}
