/*
 * Pairs a path with a VirtualFileAccess and forwards every query to it, so content, length, time
 * and existence are read again on each call; only the URL is cached.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class VirtualResource2 implements Resource {

	private final String path;
	private final VirtualFileAccess source;
	private URL url;

	public VirtualResource2(String path, VirtualFileAccess source) {
		this.path = path;
		this.source = source;
	}

	public String getPath() {
		return path;
	}

	@Override
	public byte[] getBytes() throws ResourceRemovedException {
		return source.readBytes(path);
	}

	public InputStream openStream() throws ResourceRemovedException {
		return source.openStream(path);
	}

	@Override
	public long lastModified() {
		return source.getLastModified(path);
	}

	public long getLength() {
		return source.getLength(path);
	}

	@Override
	public synchronized URL toURL() {
		if (url == null) {
			url = source.getURL(path);
		}
		return url;
	}

	public String getHash() {
		return source.getHash(path);
	}

	public boolean exists() {
		return source.exists(path);
	}

	@Override
	public String toString() {
		return "Virtual Resource [" + path + ", " + source + "]";
	}
}
