package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * A path index that also resolves virtual resources and their sources.
 */
public interface VirtualSource extends PathIndex {
	VirtualResource getVirtualResource(String path);

	boolean containsPath(String path);

	String getVirtualPath(String path);

	RebelSource[] getSources();
}
