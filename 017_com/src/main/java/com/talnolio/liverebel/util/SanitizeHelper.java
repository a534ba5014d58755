package com.talnolio.liverebel.util;

import com.talnolio.javarebel.cL;

/**
 * <p/>Class for sanitizing various strings by description. Sanitizing is required whenever we use some piece of
 * description to construct file or folder names or ids to avoid collisions and preserve uniqueness.
 */
public class SanitizeHelper {
	/**
	 * <p/> Make the provided string suitable for the file names by replacing every character that is not a letter
	 * or digit with '-', a short hash of the description is added to make the description unique.
	 *
	 * @param description string that needs to be sanitized
	 * @return sanitized string which is suitable to use for file or folder names
	 */
	public static String sanitize(String description) {
		// The suffix is computed from the unsanitized description, so inputs that sanitize to the
		// same text, such as "a b" and "a/b" (both "a-b"), can still get different suffixes.
		StringBuffer sb = new StringBuffer(sanitizeNoHash(description));
		sb.append("-");
		sb.append(cL.a_4(description));
		return sb.toString();
	}

	/**
	 * <p/> Make the provided string superficially suitable for the file names and ids by replacing every character
	 * that is not a letter or digit with '-', but do not add a hash to make the description unique.
	 *
	 * @param description string that needs to be sanitized
	 * @return sanitized string which looks decent as a file or folder name
	 */
	public static String sanitizeNoHash(String description) {
		StringBuffer sb = new StringBuffer(description);
		for (int i = 0; i < sb.length(); i++) {
			// Every character that is not a letter or digit, including '.', '_' and spaces,
			// becomes '-', and the length never changes: "my app.war" gives "my-app-war".
			if (!Character.isLetterOrDigit(sb.charAt(i))) {
				sb.setCharAt(i, '-');
			}
		}
		return sb.toString();
	}

	/**
	 * <p/> Make short variant of the provided string by sanitizing it and cutting the last 26 characters
	 * off the result.
	 *
	 * @param description string that needs to be sanitized
	 * @return sanitized string which is suitable to use for file or folder names
	 */
	public static String sanitizeShort(String description) {
		String sr = sanitize(description);
		// The result is always exactly 26 characters shorter than sanitize's, and this throws
		// StringIndexOutOfBoundsException if sanitize returns fewer than 26.
		return sr.substring(0, sr.length() - 26);
	}
}
