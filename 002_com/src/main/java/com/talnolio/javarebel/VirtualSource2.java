/*
 * Describes a source of virtual paths: listing all paths or sub-paths, resolving resources,
 * testing containment, mapping real paths and exposing its underlying sources.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public interface VirtualSource2 {
	Set<String> getAllPaths();

	Set<String> getSubPaths(String path);

	VirtualResource2 getVirtualResource(String path);

	boolean containsPath(String path);

	String getVirtualPath(String path);

	RebelSource[] getSources();
}
