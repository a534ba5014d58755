/*
 * Wraps another RebelSource so that it answers for paths under a fixed prefix. acceptPath refuses
 * paths without the prefix and passes the rest, with the prefix removed, to the wrapped source.
 * Directory and pattern queries go straight through, and the file and listing methods throw
 * UnsupportedOperationException.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

class PrefixedRebelSource implements RebelSource {

	final RebelSource source;
	
	final String prefix;
	final int prefixLength;
	
	PrefixedRebelSource(RebelSource source, String prefix) {
		this.source = source;
		this.prefix = prefix;
		this.prefixLength = prefix.length();
	}
	
	public String toString() {
		return new StringBuffer(prefix).append(" -> ").append(source.toString()).toString();
	}
	
	public File getDir() {
		return source.getDir();
	}

	public boolean hasPatterns() {
		return source.hasPatterns();
	}

	/**
	 * A path without the prefix is returned unchanged; with prefix "lib/", "lib/a.class" becomes
	 * "a.class".
	 */
	String stripPrefix(String path) {
		if (!path.startsWith(prefix)) {
			return path;
		} else {
			return path.substring(prefixLength);
		}
	}
	
	/**
	 * Unlike stripPrefix, a path without the prefix is rejected here, so the wrapped source only
	 * ever sees paths that sit under it.
	 */
	public boolean acceptPath(String name) {
		if (!name.startsWith(prefix)) {
			return false;
		}
		return source.acceptPath(name.substring(prefixLength));
	}

	public boolean isDir() {
		throw new UnsupportedOperationException();
	}

	public boolean isJar() {
		throw new UnsupportedOperationException();
	}

	public File getFile() {
		throw new UnsupportedOperationException();
	}

	public Set getAllPaths() {
		throw new UnsupportedOperationException();
	}

}
