/*
 * Small static helpers for sleeping, describing an exception and joining strings.
 */
package com.talnolio.javarebel;

public class JrUtils {

	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping, so callers can still see that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw new RuntimeException("failed to sleep", e);
		}
	}

	public static String messageOf(Exception cause) {
		// Falls back to toString when StringUtils.isEmpty reports the message empty.
		return StringUtils.isEmpty(cause.getMessage()) ? cause.toString() : cause.getMessage();
	}

	public static String join(String separator, String[] segments) {
		if (segments.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String segment : segments) {
			sb.append(segment).append(separator);
		}
		// Each segment is followed by the separator and the final one is cut off: ",", {"a","b"}
		// gives "a,b," and then "a,b".
		return sb.substring(0, sb.length() - separator.length());
	}
}
