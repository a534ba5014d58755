/*
 * Resolves class files for Javassist through a ClassLoader that is held only weakly, so that this
 * class path does not keep the loader alive. The AccessControlContext captured at construction is
 * reused by `find` when a security manager is installed. Both lookups return null once the loader
 * has been collected.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class RestrictedLoaderClassPath implements ClassPath {
	private AccessControlContext context;
	private WeakReference loaderRef;

	public RestrictedLoaderClassPath(ClassLoader loader) {
		loaderRef = new WeakReference(loader);
		context = AccessController.getContext();
	}

	public String toString() {
		Object loader = null;
		if (loaderRef != null) {
			loader = loaderRef.get();
		}
		return (loader == null ? "<null>" : loader.toString());
	}

	public InputStream openClassfile(final String classname) {
		// Converts a binary class name into a resource path, e.g. "a.b.Foo" becomes
		// "a/b/Foo.class".
		final String resourceName = classname.replace('.', '/') + ".class";
		final ClassLoader loader = (ClassLoader)loaderRef.get();
		if (loader == null) {
			return null;
		}

		if (System.getSecurityManager() == null) {
			return loader.getResourceAsStream(resourceName);
		}
		else {
			// With a security manager present, the resource is read through SecurityController
			// rather than under the context captured at construction.
			return (InputStream)SecurityController.doWithoutSecurityManager(new PrivilegedAction() {
				public InputStream run() {
					return loader.getResourceAsStream(resourceName);
				}
			});
		}
	}

	public URL find(final String classname) {
		// The stopwatch is stopped in the finally block, so it is stopped on every path, including
		// the early return of null; it may itself be null.
		final StopWatch sw = LoggerFactory.getInstance().createStopWatch("RestrictedLoaderClassPath#find");
		try {
			final String resourceName = classname.replace('.', '/') + ".class";
			final ClassLoader loader = (ClassLoader)loaderRef.get();
			if (loader == null) {
				return null;
			}

			if (System.getSecurityManager() == null) {
				return loader.getResource(resourceName);
			}
			else {
				return (URL)AccessController.doPrivileged(new PrivilegedAction() {
					public URL run() {
						return loader.getResource(resourceName);
					}
				}, context);
			}
		}
		finally {
			if (sw != null) sw.stop();
		}
	}

	/**
	 * Drops both references; `toString` already handles a null `loaderRef`.
	 */
	public void close() {
		loaderRef = null;
		context = null;
	}
}
