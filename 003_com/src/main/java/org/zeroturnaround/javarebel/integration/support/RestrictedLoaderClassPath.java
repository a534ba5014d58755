package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedAction;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * A <code>ClassPath</code> object representing a class
 * loader.  It locates a class file by using
 * <code>ClassLoader.getResource()</code>, which is used for
 * searching for a resource file.
 *
 * @see ClassPool#appendClassPath(ClassPath)
 */
public class RestrictedLoaderClassPath implements ClassPath {
	private static final Logger jrLogger = LoggerFactory.getLogger("Util");
	private ClassLoader cl;

	public RestrictedLoaderClassPath(final ClassLoader cl) {
		this.cl = cl;
	}

	public String toString() {
		return cl.toString();
	}

	/**
	 * Obtains a resource representing the class file
	 * specified by <code>classname</code>.  The resource is
	 * found with <code>ClassLoader.getResourceAsStream()</code>.
	 *
	 * @see ClassLoader#getResourceAsStream(String)
	 */
	public InputStream openClassfile(final String classname) {
		// Class names use dots and resources use slashes, so "a.b.C" is looked up as
		// "a/b/C.class".
		final String cname = classname.replace('.', '/') + ".class";
		// Without a security manager the loader is asked directly; otherwise the same lookup is
		// handed to SecurityController.doWithoutSecurityManager.
		if (System.getSecurityManager() == null) {
			return cl.getResourceAsStream(cname);
		}
		return (InputStream)SecurityController.doWithoutSecurityManager(
				new PrivilegedAction() {
					public InputStream run() {
						return cl.getResourceAsStream(cname);
					}
				});
	}

	/**
	 * Obtains a resource representing the class file
	 * specified by <code>classname</code>.  The resource is
	 * found with <code>ClassLoader.getResource()</code>.
	 *
	 * @see ClassLoader#getResource(String)
	 */
	public URL find(final String classname) {
		// The logger may return no watch, so stop() is guarded; the finally block stops it on
		// every return and on exceptions.
		StopWatch watch = jrLogger.createStopWatch("RestrictedLoaderClassPath#find");
		try {
			final String cname = classname.replace('.', '/') + ".class";
			if (System.getSecurityManager() == null) {
				return cl.getResource(cname);
			}
			return (URL)SecurityController.doWithoutSecurityManager(
					new PrivilegedAction() {
						public URL run() {
							return cl.getResource(cname);
						}
					});
		} finally {
			if (watch != null) {
				watch.stop();
			}
		}
	}

	/**
	 * Drops the loader reference so this class path no longer keeps the loader reachable; lookups
	 * after this need a new instance.
	 */
	public void close() {
		cl = null;
	}
}
