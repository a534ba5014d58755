/*
 * Contract for finding, adding, testing, filtering and naming resource entries, selected by
 * extension, an int flag, an include filter and whether hidden entries count.
 */
package com.talnolio.javarebel;

import java.util.Collection;

/**
 * Provides resources visible for the running application from all known classpath elements.
 */
public interface ResourceFinder {

	/**
	 * The forward slash, as a char.
	 */
	public static final char SEPARATOR = "/".charAt(0);

	public ResourceEntry[] findResources(String ext, int ff, String in, boolean includeHidden, String ignorePatterns) throws RebelException2, IllegalArgumentException;

	/**
	 * Same selection as findResources, but a NamedValue filter object takes the place of the
	 * ignore-pattern string.
	 */
	public ResourceEntry[] findResourcesByFilter(String ext, int ff, String in, boolean includeHidden, NamedValue filterObject) throws RebelException2, IllegalArgumentException;

	public void addResource(String ext, int ff, String includeFilter, boolean includeHidden, ResourceEntry entry) throws RebelException2, IllegalArgumentException;

	public void addResources(Collection entries);

	public boolean containsResource(String ext, int ff, String includeFilter, boolean includeHidden, ResourceEntry entry);

	/**
	 * Works on the given array, and takes the include filter first, unlike the methods above.
	 */
	public ResourceEntry[] filterResources(String includeFilter, int includeIn, String ignorePatterns, boolean includeHidden, ResourceEntry[] entries);

	public String resourceName(ResourceEntry entry);

	public String joinResourceNames(ResourceEntry[] entries) throws IllegalArgumentException;
}
