/*
 * Implements CacheStore with one file per key under the cache directory, the key serving as a
 * relative path.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class FileCacheStore implements CacheStore {
	private FileCacheStore() {}

	private static File fileFor(String key) {
		return new File(ClassCache2.cacheDirectory, key);
	}

	@Override
	public byte[] read(String key) throws IOException {
		return readFile(fileFor(key));
	}

	@Override
	public void write(String key, byte[] bytes) throws IOException {
		writeFile(fileFor(key), bytes);
	}
	
	private void writeFile(File target, byte[] bytes) throws IOException {
		File dir = target.getParentFile();
		// Writing goes ahead only if the parent directory was created or already exists; otherwise
		// the bytes are dropped without error.
		if (dir.mkdirs() || dir.exists()) {
			FileCleaner.writeBytes(target, bytes);
		}			
	}
	
	private byte[] readFile(File sf) throws IOException {
		// A missing file reads as null rather than as an error.
		if (sf.exists()) {
			return FileCleaner.readBytes(sf);
		}

		return null;
	}
}
