/*
 * Adapts the byte-array ClassBytecodeProcessor interface to Javassist. Each call builds a fresh
 * ClassPool that searches, in order, the trace-mode RebelClassPath, the incoming bytes, the
 * filtered class loader and RestrictedClassClassPath. A subclass edits the resulting CtClass in
 * the abstract process method, and the recompiled bytes are returned. On failure, apart from
 * certain linkage errors, it logs, reports the package name and version on a daemon thread, and
 * returns the original bytes.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.zeroturnaround.bundled.javassist.ByteArrayClassPath;
import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Processes the bytecode using Javassist.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

	static final Logger log = LoggerFactory.getLogger("SDK-CBP");

	/**
	 * Passes the class to the <code>#process(ClassPool, ClassLoader, CtClass)</code> method.
	 */
	public byte[] process(ClassLoader loader, String className, byte[] bytes) {
		StopWatch watch = LoggerFactory.getInstance().createStopWatch("JavassistClassBytecodeProcessor");
		CtClass cc = null;
		try {
			// Internal names such as "com/foo/Bar" become "com.foo.Bar", the form ClassPool.get
			// and ByteArrayClassPath expect.
			className = className.replace('/', '.');
			ClassPool cp = new ClassPool();
			if (log.isTraceEnabled()) {
				cp.appendClassPath(new RebelClassPath());
			}
			// Added before the loader path, so the incoming bytes win over any copy of the class
			// the loader could find.
			cp.appendClassPath(new ByteArrayClassPath(className, bytes));
			if (loader != null) {
				// A null loader, such as the bootstrap loader, gets no loader entry. Otherwise,
				// lookups skip default-package names and java.* or com.oracle.jrockit.* names.
				cp.appendClassPath(ignoreJava(ignoreDefaultPackage(new RestrictedLoaderClassPath(loader))));
			}
			cp.appendClassPath(ignoreDefaultPackage(new RestrictedClassClassPath()));
			cc = cp.get(className);
			// Defrosting allows the class to be modified and recompiled even if the pool had
			// frozen it.
			cc.defrost();
			process(cp, loader, cc);
			return cc.toBytecode();
		} catch (Throwable t) {
			// A ClassCircularityError, or a LinkageError whose class name has this prefix, is
			// rethrown. Every other throwable is swallowed here.
			if ((t instanceof LinkageError && t.getClass().getName().startsWith("com.talnolio.")) || t instanceof ClassCircularityError) {
				throw (Error)t;
			}
			log.errorEcho("Class '" + className + "' could not be processed by " + MiscUtil.identityToString(getClass()), t);
			reportCBPFailure(t, cc, loader, className);
			// The class then loads unmodified.
			return bytes;
		} finally {
			if (watch != null) {
				watch.stop();
			}
		}
	}

	/**
	 * Process class.
	 * 
	 * @param loader
	 *            can be <b>null</b>.
	 */
	public abstract void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception;

	/**
	 * Predicate for ignoring certain classes.
	 */
	static interface ClassFilter {
		boolean shouldIgnore(String className);
	}

	/**
	 * Wrapper for ignoring certain classes.
	 */
	static class FilterClassPathWrapper implements ClassPath {

		protected ClassFilter filter;

		protected ClassPath cp;

		public FilterClassPathWrapper(ClassPath cp, ClassFilter filter) {
			this.cp = cp;
			this.filter = filter;
		}

		/**
		 * Returning null tells the pool this entry lacks the class, so it moves on to the next
		 * entry.
		 */
		public InputStream openClassfile(String classname) throws NotFoundException {
			if (filter.shouldIgnore(classname)) {
				return null;
			} else {
				return cp.openClassfile(classname);
			}
		}

		public URL find(String classname) {
			if (filter.shouldIgnore(classname)) {
				return null;
			} else {
				return cp.find(classname);
			}
		}

	}

	private static final ClassFilter ignoreDefault = new ClassFilter() {
		public boolean shouldIgnore(String className) {
			// A name with no dot, such as "Foo", lies in the default package. Null is never
			// ignored.
			return className != null && className.indexOf('.') == -1;
		}
	};

	private static final ClassFilter ignoreJava = new ClassFilter() {
		public boolean shouldIgnore(String className) {
			return className != null && (className.startsWith("java.") || className.startsWith("com.oracle.jrockit."));
		}
	};

	private static ClassPath ignoreDefaultPackage(ClassPath cp) {
		return new FilterClassPathWrapper(cp, ignoreDefault);
	}

	private static ClassPath ignoreJava(ClassPath cp) {
		return new FilterClassPathWrapper(cp, ignoreJava);
	}

	private static void reportCBPFailure(final Throwable t, final CtClass cc, final ClassLoader loader, final String className) {
		// Runs privileged because the report reads loader resources and calls setAccessible.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				doReportCBPFailure(t, cc, loader, className);
				return null;
			}
		});
	}

	static void doReportCBPFailure(final Throwable t, final CtClass cc, final ClassLoader loader, final String className) {
		// Classes from a null loader produce no report at all.
		if (loader == null) {
			return;
		}
		String packageName = null;
		String packageVersion = null;
		try {
			String fName = className.replace(".", "/").concat(".class");
			URL r = loader.getResource(fName);
			// For jar:file:/lib/foo-1.2.jar!/com/x/A.class, getFile is
			// "file:/lib/foo-1.2.jar!/com/x/A.class". Cutting at the last ".jar" and then after
			// the last '/' gives "foo-1.2".
			if (r != null && "jar".equals(r.getProtocol()) && r.getFile().lastIndexOf(".jar") != -1) {
				String jarPackage = r.getFile().substring(0, r.getFile().lastIndexOf(".jar"));
				packageName = jarPackage.substring(jarPackage.lastIndexOf('/') + 1);
				URLConnection c = r.openConnection();
				JarURLConnection j = (JarURLConnection)c;
				Manifest mf = j.getManifest();
				if (mf != null) {
					Attributes a = mf.getMainAttributes();
					// Implementation-Version is preferred over Specification-Version.
					// String.valueOf turns a missing value into the text "null", so any manifest
					// leaves the version non-null.
					packageVersion = a.get(Attributes.Name.IMPLEMENTATION_VERSION) == null ? String.valueOf(a
							.get(Attributes.Name.SPECIFICATION_VERSION)) : String.valueOf(a.get(Attributes.Name.IMPLEMENTATION_VERSION));
				}
			}
		} catch (IOException e) {
			log.warn("Got error while trying to determine package/filename via jar for '" + className + "'", e);
		}
		if (packageName == null || packageVersion == null) {
			try {
				// The protected ClassLoader.getPackage is reached by reflection, and only values
				// still null are filled. A null Package ends in the catch below.
				Method m = ClassLoader.class.getDeclaredMethod("getPackage", String.class);
				m.setAccessible(true);
				Package pkg = (Package)m.invoke(loader, cc.getPackageName());

				if (packageVersion == null) {
					packageVersion = pkg.getImplementationVersion() != null ? pkg.getImplementationVersion() : pkg.getSpecificationVersion();
				}
				if (packageName == null) {
					packageName = pkg.getImplementationTitle() != null ? pkg.getImplementationTitle() : pkg.getSpecificationTitle();
				}
			} catch (Exception e) {
				log.warn("Got error while trying to determine package/filename via classloader for '" + className + "'", e);
			}
		}
		final String finalVersion = packageVersion;
		final String finalName = packageName;
		// A daemon thread keeps the report from blocking class loading or keeping the JVM alive.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Reporting.reportCBPFailure(t, finalName, null, finalVersion, false);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

}
