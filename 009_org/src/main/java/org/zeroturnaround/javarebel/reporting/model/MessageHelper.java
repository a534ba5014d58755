/*
 * Static helpers for report messages: they pick the license source and type labels to report from
 * the license info, format timestamps as UTC ISO-8601 text, and test strings and lists for
 * blankness. Each call builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;

public class MessageHelper {

	/**
	 * Returns "ZTLM" only when the source code is 3 and the license server GUID equals "CLS"; any
	 * other case uses the info's own source string.
	 */
	public static String getLicenseSource(Licensing.SDKLicenseInfo info) {
		if (info.getLicenseSource() == 3 && isZtlmLicense(info)) {
			return "ZTLM";
		} else {
			return info.getSourceAsString();
		}
	}

	/**
	 * With source code 3, the checks run in order: a "CLS" GUID, then evaluation, then seat pool
	 * type, then token type 0 or 1, and the first match wins. Every other case, including source 3
	 * with no match, falls back to the info's own type string.
	 */
	public static String getLicenseType(Licensing.SDKLicenseInfo info) {
		if (info.getLicenseSource() == 3) {
			if (isZtlmLicense(info)) {
				return "HOSTED";
			}

			if (info.isLicenseServerIsEvaluationLicense()) {
				return "EVALUATION";
			} else if ("rebelsuite".equals(info.getLicenseServerSeatPoolType())) {
				return "REBELSUITE";
			} else if (info.getLsTokenType() == 0) {
				return "FLOATING";
			} else if (info.getLsTokenType() == 1) {
				return "MANAGED";
			}
		}

		return info.getTypeAsString();
	}

	private static boolean isZtlmLicense(Licensing.SDKLicenseInfo info) {
		return "CLS".equals(info.getLicenseServerGuid());
	}


	/**
	 * Parses the date in the given pattern as UTC, then formats it with the fixed pattern. A
	 * ParseException is rethrown unchecked, with the input and the pattern in the message.
	 */
	public static String getUTCTimestampFor(final String date, final String dateFormat) {
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return getTimestampFor(simpleDateFormat.parse(date));
		} catch(ParseException e) {
			throw new RuntimeException(date + " does not conform to the given date format '" + dateFormat + "'", e);
		}
	}

	public static String getTimestampFor(final Date date) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Milliseconds and a literal Z are always written, so every result has the same shape and
		// length.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		df.setTimeZone(tz);
		return df.format(date);
	}

	public static boolean isBlank(String str) {
		// Whitespace-only text counts as blank, so "  " returns true.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isBlank(List<?> list) {
		return list == null || list.isEmpty();
	}

}
