/*
 * Lists per-path file operations that VirtualResource2 forwards to, covering metadata, URL, hash
 * and content reads that may report removal.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

public interface VirtualFileAccess {
	long getLastModified(String path);

	long getLength(String path);

	boolean exists(String path);

	URL getURL(String path);

	String getHash(String path);

	byte[] readBytes(String path) throws ResourceRemovedException;

	InputStream openStream(String path) throws ResourceRemovedException;
}
