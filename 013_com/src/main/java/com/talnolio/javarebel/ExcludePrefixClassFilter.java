/*
 * Accepts a class only when its name starts with none of the configured prefixes; an empty prefix
 * array accepts every name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;

final class ExcludePrefixClassFilter implements ClassFilter {
	private final String[] excludedPrefixes;
	
	ExcludePrefixClassFilter(String[] prefixes) {
		this.excludedPrefixes = prefixes;
	}

	public boolean matches(ClassLoader cl, String name, Resource cr) {
		boolean retVal = true;
		for (int i = 0; i < excludedPrefixes.length; i++) {
			// &= keeps retVal false once any prefix matches; the loop doesn't stop early.
			retVal &= !name.startsWith(excludedPrefixes[i]);
		}
		return retVal;
	}

}
