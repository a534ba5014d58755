/*
 * Static helpers that locate the jar a class was loaded from, derive package names, probe URL
 * resources and rethrow throwables unchecked. The jar holding this class is resolved once in the
 * static initializer and is returned by getRebelJarPath. Jar lookup goes from a class to its
 * '.class' resource URL, and from there to a File only when the URL points into a jar.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 *
 * Utility class, internal use only.
 * 
 */
public abstract class RebelUtils2 extends MiscUtil {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

	/**
	 * Resolved once at class init; null when RebelUtils2 was not loaded from a jar: URL.
	 */
	private static final File rebelJar;
	static {
		// The Class object for this class is cached in selfClass before its jar is resolved.
		// selfClass has no initializer, so the cached value is kept.
		if(RebelUtils2.selfClass == null) {
			RebelUtils2.selfClass = RebelUtils2.loadClass("com.talnolio.javarebel.RebelUtils2");
		}
		final Class clazz = RebelUtils2.selfClass;
		File jar = getJarFileForClass(clazz);
		rebelJar = jar;
	}

	static Class selfClass;

	public static RuntimeException logAndRethrow(Throwable t) {
		// The error is logged before it is rethrown. The return value is never delivered, because
		// rethrow always throws.
		CORE_LOG.errorEcho(t);
		return RebelUtils2.rethrow(t);
	}

	public static RuntimeException rethrow(Throwable t) {
		if(t instanceof Error) {
			throw (Error)t;
		} else if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		} else if(t instanceof InvocationTargetException) {
			// The target is unwrapped recursively. A RuntimeException or Error target is thrown as
			// it is, and a checked target is wrapped in RuntimeException by the inner call, so the
			// outer throw is not reached.
			RebelUtils2.rethrow(((InvocationTargetException)t).getTargetException());
		}
		throw new RuntimeException(t);
	}

	/**
	 * Gets the jar file this class was loaded from.
	 */
	public static File getRebelJarPath() {
		return rebelJar;
	}

	public static File getJarFileForClass(Class clazz) {
		return getJarFileForURL(getUrlForClass(clazz));
	}

	public static URL getUrlForClass(Class clazz) {
		ClassLoader cl = clazz.getClassLoader();
		if(null == cl) {
			// Bootstrap classes report a null loader, so the system class loader is asked for them
			// instead.
			cl = ClassLoader.getSystemClassLoader();
		}
		String name = clazz.getName().replace('.', '/') + ".class";
		// For example, com.talnolio.javarebel.RebelUtils2 maps to the resource
		// com/talnolio/javarebel/RebelUtils2.class.
		return null == cl ? ClassLoader.getSystemResource(name) : cl.getResource(clazz.getName().replace('.', '/') + ".class");
	}

	public static File getJarFileForURL(URL url) {
		// A null URL, or one that ResourceUtils does not treat as a jar URL, gives null.
		if(url != null && ResourceUtils.isJarURL(url)) {
			return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
		}
		return null;
	}

	public static String getJarNameForClass(Class clazz) {
		File file = getJarFileForClass(clazz);
		if(file == null) {
			return null;
		}
		return file.getName();
	}

	public static String getJarNameForURL(URL url) {
		File file = getJarFileForURL(url);
		if(file == null) {
			return null;
		}
		return file.getName();
	}


	// getContextClassLoader and setContextClassLoader are inherited from MiscUtil, which runs them
	// privileged.

	public static String getPackageName(Class clazz) {
		return getPackageName(clazz.getName());
	}

	public static String getPackageName(String className) {
		int lastDotIndex = className.lastIndexOf('.');
		// A class in the default package, such as 'Foo', has the empty package name; 'a.b.C' gives
		// 'a.b'.
		if(lastDotIndex == -1) {
			return "";
		}
		return className.substring(0, lastDotIndex);
	}

	/**
	 * Test whether a resource identified by a given URL exists.
	 * @param url a URL identifying a resource
	 * @return whether the resource exists
	 */
	public static boolean urlResourceExists(URL url) {
		URLConnection con = null;
		try {
			con = url.openConnection();
			// Caching is turned off so the check reflects the resource's current state.
			con.setUseCaches(false);
			// A last-modified value of 0 counts as missing, so a resource that exists but reports
			// no date is treated as absent.
			long lastModified = con.getLastModified();
			return (lastModified != 0);
		} catch(IOException e) {
			return false;
		} finally {
			try {
				if(con != null) {
					// Closing the stream releases the connection. getInputStream may itself throw
					// for a missing resource, and that IOException is swallowed.
					con.getInputStream().close();
				}
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError and rethrows it unchecked, for use in
	 * the static initializer.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError().initCause(ex);
			}
		} catch(Throwable ex) {
			throw RebelUtils2.sneakyThrow(ex);
		}
	}

	/**
	 * Lets any Throwable escape undeclared through an erased type parameter.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

}
