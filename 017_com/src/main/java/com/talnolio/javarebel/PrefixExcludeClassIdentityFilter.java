/*
 * Accepts a class name only when it starts with none of the configured prefixes; an empty prefix
 * array accepts every name, and the loader is ignored.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class PrefixExcludeClassIdentityFilter implements ClassIdentityFilter {
	private final String[] excludedPrefixes;

	PrefixExcludeClassIdentityFilter(String[] excludedPrefixes) {
		this.excludedPrefixes = excludedPrefixes;
	}

	public boolean matches(ClassLoader loader, String className) {
		boolean matches = true;
		for (int i = 0; i < excludedPrefixes.length; i++) {
			matches &= !className.startsWith(excludedPrefixes[i]);
		}
		return matches;

	}
}
