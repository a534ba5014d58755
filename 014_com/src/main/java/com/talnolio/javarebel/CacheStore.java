/*
 * Byte-array store keyed by string, implemented by the file-based caches.
 */
package com.talnolio.javarebel;

import java.io.IOException;

interface CacheStore {
	byte[] read(String key) throws IOException;
	void write(String key, byte[] bytes) throws IOException;
}
