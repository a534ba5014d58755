/*
 * Substitutes class bytes from the bootstrap jar for classes defined by the JDK extension class
 * loader, which isHandled recognises by its class name. findBootStrappedClass builds a key from
 * the loader's outer class name, '@' and the slash-separated class name. It asks RebelBootstrap
 * whether that entry exists and reads it from the jar. On a miss or an IOException it falls back
 * to the given bytes. The ByteBuffer overload delegates through the buffer's backing array.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import com.talnolio.jrebelbase.RebelBootstrap;

/**
 * Supplies bootstrapped class bytes for classes loaded by the extension class loader.
 */
public class ExtClassLoaderBootSupport {

	public static boolean isHandled(ClassLoader loader) {
		String loaderName = loader.getClass().getName();
		return "sun.misc.Launcher$ExtClassLoader".equals(loaderName);
	}

	public static String getLoaderPrefix(ClassLoader loader) {
		if (loader == null || !isHandled(loader)) {
			return null;
		}

		String loaderName = loader.getClass().getName();

		return StringUtils.substringBefore(loaderName, "$");
	}

	public static byte[] findBootStrappedClass(ClassLoader loader, String name, byte[] bytes) {
		if (!isHandled(loader)) {
			return bytes;
		}

		String prefix = getLoaderPrefix(loader);
		// For example, sun.misc.Launcher$ExtClassLoader and java.util.Foo give
		// sun.misc.Launcher@java/util/Foo.
		String className = prefix + "@" + name.replace('.', '/');
		if (!RebelBootstrap.isBootClass(className)) {
			return bytes;
		}

		JarFile bootstrapFile = null;
		try {
			bootstrapFile = new JarFile(RebelBootstrap.getBootstrapFile());
			ZipEntry entry = bootstrapFile.getEntry(className + ".class");
			return FileUtil4.getBytesAndClose(bootstrapFile.getInputStream(entry));
		} catch (IOException e) {
			return bytes;
		} finally {
			if (bootstrapFile != null) {
				try {
					bootstrapFile.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}
	}

	public static ByteBuffer findBootStrappedClass(ClassLoader loader, String name, ByteBuffer buffer) {
		if (!isHandled(loader)) {
			return buffer;
		}
		
		byte[] bytes = findBootStrappedClass(loader, name, buffer.array());
		return bytes != null ? ByteBuffer.wrap(bytes) : buffer;
	}

}
