/*
 * Walks ZIP entries and, for each .class entry, loads the class through the bootstrap loader
 * without initializing it when ol.isPreloadAgentClasses() is true, and keeps the bytes of
 * org.zeroturnaround.javarebel classes when ol.isPublicClassCache() is true. Load failures are
 * logged and counted; read failures are only logged, and neither is thrown.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipInfoCallback;

class AgentClassPreloader implements ZipEntryCallback, ZipInfoCallback {

	int loadedCount;
	int failedCount;
	final Map classBytesCache = new HashMap();
	long cachedByteCount;

	public void process(ZipEntry entry) throws IOException {
		// AgentUpdater uses this stream-less form only when caching is off, so the null stream is
		// not read.
		process(null, entry);
	}

	public void process(InputStream in, ZipEntry entry) throws IOException {
		String name = entry.getName();
		if (!name.endsWith(".class")) return;
		if (JdkVersion.isJava4 && name.startsWith("com/talnolio/javarebel/java5")) return;
		// Example: com/talnolio/javarebel/Foo.class gives com.talnolio.javarebel.Foo.
		String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
		if (ol.isPreloadAgentClasses()) {
			try {
				Class.forName(className, false, null);
				loadedCount++;
			} catch (Throwable t) {
				AgentUpdater.getLogger().log("Could not load '"+className+"':");
				AgentUpdater.getLogger().error(t);
				failedCount++;
			}
		}
		if (ol.isPublicClassCache()) {
			try {
				byte[] classBytes = IoUtil.getBytes(in);
				if (AgentUpdater.isRebelClassName(className)) {
					classBytesCache.put(className, classBytes);
					cachedByteCount += classBytes.length;
				}
			} catch (Throwable t) {
				AgentUpdater.getLogger().log("Could not load resource for '"+className+"':");
				AgentUpdater.getLogger().error(t);
			}
		}
	}
	
}
