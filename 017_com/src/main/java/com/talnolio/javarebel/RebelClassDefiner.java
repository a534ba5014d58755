/*
 * Defines classes and their packages directly inside an existing ClassLoader, through reflective
 * handles to its protected defineClass, definePackage, getPackage and findLoadedClass methods that
 * the static initializer resolves once. Each instance wraps one loader in a ClassCatalog, which
 * also supplies the class resource used to locate a jar manifest. defineRebelClass first defines
 * the class's package if the loader lacks it, reading package attributes from the manifest under a
 * lock, then defines the class. defineInternalClass brackets that same call with RebelState
 * instrumentation markers.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

final class RebelClassDefiner implements RebelClassLoader3 {

	private static final Method defineClassMethod;
	private static final Method definePackageMethod;
	private static final Method getPackageMethod;
	private static final Method findLoadedClassMethod;
	private static final Field packagesField;

	private final ClassCatalog catalog;
	private final Object parallelLock;
	private URL lastJarUrl = null;
	/**
	 * Single-entry cache for the manifest of the jar read most recently; both fields are touched
	 * only while the package lock in defineRebelClass is held. The soft reference lets the garbage
	 * collector drop the manifest, after which it is read again.
	 */
	private SoftReference cachedManifest = null;

	public RebelClassDefiner(URLClassLoader context) {
		// A loader that already is a ClassResourceSource serves as its own resource source; any
		// other loader is wrapped in a WeakUrlClassLoaderSource.
		this(context, context instanceof ClassResourceSource ? (ClassResourceSource) context : new WeakUrlClassLoaderSource(context));
	}

	public RebelClassDefiner(ClassLoader context, ClassResourceSource resourceSource) {
		catalog = new ClassCatalog(context, resourceSource);
		Object parallelLock = null;
		// Uses the loader's private packages field as the package lock; if reading it fails, the
		// error is logged and the lock stays null, so defineRebelClass locks on the loader itself.
		try {
			parallelLock = packagesField.get(context);
		}
		catch (IllegalArgumentException e) {
			RebelClassLoaders.getLog().error(null,e);
		}
		catch (IllegalAccessException e) {
			RebelClassLoaders.getLog().error(null,e);
		}
		this.parallelLock = parallelLock;
	}

	private static void doNothing() {
	}

	public Class defineRebelClass(String name, byte[] bytes, ProtectionDomain domain) {
		try {
			ClassLoader context = catalog.getClassLoader();

			// define package only if package doesn't exist in the loader
			if (name.lastIndexOf('.') != -1) {
				// A class with no dot is in the default package and skips package definition; for
				// "a.b.C" the package is "a.b".
				String packageName = name.substring(0, name.lastIndexOf('.'));
				// lock on the loader's package map, or on the loader itself if there is none
				synchronized (parallelLock != null ? parallelLock : context) {
					// The check and the definition run under one lock, so two threads defining
					// classes of the same new package cannot both reach definePackage, which
					// rejects a duplicate.
					if (getPackageMethod.invoke(context, packageName) == null) {
						definePackageFromManifest(name, packageName);
					}
				}
			}
			// The whole byte array becomes the class, and the class belongs to the wrapped loader
			// rather than to this object.
			return (Class) defineClassMethod.invoke(context,
							name,  // class name
							bytes,  // byte code
							Integer.valueOf(0),  // offset within the byte code
							Integer.valueOf(bytes.length),  // length of the byte code
							domain); // protection domain               
		}
		catch (InvocationTargetException e) {
			// Reflection wraps whatever the loader threw; the underlying throwable is unwrapped
			// and rethrown, and it is logged unless it is a RebelClassDefNotFoundError.
			if (!(e.getTargetException() instanceof RebelClassDefNotFoundError)) {
				RebelClassLoaders.getLog().error(null,e.getTargetException());
			}
			throw RebelJarUtil.rethrow(e.getTargetException());
		}
		catch (Throwable e) {
			RebelClassLoaders.getLog().error(null,e);
			throw RebelJarUtil.rethrow(e);
		}
	}
	
	public Class defineInternalClass(String name, byte[] bytes, ProtectionDomain domain) {
		// Marks the class in slash form, e.g. "a/b/C" for "a.b.C", as being instrumented while it
		// is defined; the finally block clears the mark even when definition throws.
		RebelState.enterInstrument(name.replace('.', '/'));
		try {
			return defineRebelClass(name, bytes, domain);
		}
		finally {
			RebelState.exitInstrument(name.replace('.', '/'));
		}
	}

	/**
	 * Defines packageName with specification and implementation attributes taken from the manifest
	 * of the jar that holds the class; a class outside a jar, or one the catalog cannot find, gets
	 * a package with every attribute null.
	 */
	private void definePackageFromManifest(String name, String packageName) throws IllegalAccessException, InvocationTargetException {
		Resource classResource = catalog.getResource(name);
		URL resourceURL = classResource == null ? null : classResource.toURL();

		String specTitle = null;
		String specVersion = null;
		String specVendor = null;
		String implTitle = null;
		String implVersion = null;
		String implVendor = null;
		if (resourceURL != null && ResourceUtils.isJarURL(resourceURL)) {
			JarFile jarFile = null;
			try {
				URL jarFileUrl = ResourceUtils.extractJarFileURL(resourceURL);

				Manifest manifest = null;
				// A cache hit needs the jar URL string to equal the last one read; a jar with no
				// manifest caches null, so it is reopened on each call.
				if (lastJarUrl != null && (jarFileUrl.toString().equals(lastJarUrl.toString()))) {
					manifest = (Manifest) cachedManifest.get();
				}

				if (manifest == null) {
					// The jar is opened only on a cache miss and is closed in the finally block
					// below.
					jarFile = new JarFile(ResourceUtils.getFile(jarFileUrl));
					manifest = jarFile.getManifest();
					lastJarUrl = jarFileUrl;
					cachedManifest = new SoftReference(manifest);
				}
				if (manifest != null) {  // jar file does not have to have a manifest
					// Per-package manifest sections are named by path with a trailing slash, e.g.
					// "a.b" becomes "a/b/".
					String packageNamePath = packageName.replace('.', '/').concat("/");
					Attributes attributes = manifest.getAttributes(packageNamePath);
					if (attributes != null) {
						specTitle = attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
						specVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
						specVendor = attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);

						implTitle = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
						implVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
						implVendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
					}
					// Each attribute the package section left null falls back to the main section,
					// so package-level values take precedence.
					Attributes mainAttributes = manifest.getMainAttributes();
					if (mainAttributes != null) {
						if (specTitle == null) {
							specTitle = mainAttributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
						}
						if (specVersion == null) {
							specVersion = mainAttributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
						}
						if (specVendor == null) {
							specVendor = mainAttributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
						}

						if (implTitle == null) {
							implTitle = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
						}
						if (implVersion == null) {
							implVersion = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
						}
						if (implVendor == null) {
							implVendor = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
						}
					}
				}
			}
			catch (IOException e) {
				// A read failure is logged, and the package is still defined with whatever
				// attributes were found before it.
				RebelClassLoaders.getLog().error(null,e);
			}
			finally {
				try {
					if (jarFile != null) {
						jarFile.close();
					}
				}
				catch (IOException e) {
					RebelClassLoaders.getLog().error(null,e);
				}
			}
		}
		// The trailing null seal base defines the package as unsealed.
		definePackageMethod.invoke(catalog.getClassLoader(),
				packageName,  // package name
				specTitle,
				specVersion,
				specVendor,
				implTitle,
				implVersion,
				implVendor,
				null);
	}

	public Class findLoaded(String name) {
		try {
			ClassLoader context = catalog.getClassLoader();
			// Returns the class this loader has already defined under name, or null if there is
			// none, without loading anything.
			return (Class) findLoadedClassMethod.invoke(context, name);
		}
		catch (InvocationTargetException e) {
			RebelClassLoaders.getLog().error(null,e.getTargetException());
			throw RebelJarUtil.rethrow(e.getTargetException());
		}
		catch (Throwable e) {
			RebelClassLoaders.getLog().error(null,e);
			throw RebelJarUtil.rethrow(e);
		}
	}

	public ClassCatalog getRebelRuntime() {
		return catalog;
	}

	// calling this forces the static initializer of this class to run
	static void initialize() {
		doNothing();
	}

	/**
	 * Class objects used as reflective parameter types, filled lazily on first use in the static
	 * block; each component-type expression yields the same class as the plain literal, e.g.
	 * String.class.
	 */
	static Class classLoaderClass; 
	static Class stringClass;
	static Class protectionDomainClass; 
	static Class byteArrayClass; 
	static Class urlClass;

	static {

		// The handles are first held in locals and copied to the final fields in the finally
		// block, so every final field is assigned on all paths.
		Method defineClassM = null;
		Method definePackageM = null;
		Method getPackageM = null;
		Method findLoadedClassM = null;
		Field packagesF = null;

		try {
			// Looks up ClassLoader.defineClass(String, byte[], int, int, ProtectionDomain) and
			// makes it callable from outside the loader.
			defineClassM = (classLoaderClass != null ? classLoaderClass : (classLoaderClass = new ClassLoader[0].getClass().getComponentType())).
					getDeclaredMethod("defineClass", new Class[] {
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // the name to be given to the class
					byteArrayClass != null ? byteArrayClass : (byteArrayClass = new byte[0].getClass()),  // byte code
					int.class,
					int.class,
					protectionDomainClass != null ? protectionDomainClass : (protectionDomainClass = new ProtectionDomain[0].getClass().getComponentType()) });
			defineClassM.setAccessible(true);

			getPackageM = (classLoaderClass != null ? classLoaderClass : (classLoaderClass = new ClassLoader[0].getClass().getComponentType())).
					getDeclaredMethod("getPackage", new Class[] { stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()) });
			getPackageM.setAccessible(true);

			// definePackage takes the name, six attribute strings and a seal-base URL.
			definePackageM = (classLoaderClass != null ? classLoaderClass : (classLoaderClass = new ClassLoader[0].getClass().getComponentType())).
					getDeclaredMethod("definePackage", new Class[] {
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // name 
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // specTitle
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // specVersion
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // specVendor
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // implTitle
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // implVersion
					stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()),  // implVendor
					urlClass != null ? urlClass : (urlClass = new URL[0].getClass().getComponentType()) });
			definePackageM.setAccessible(true);

			findLoadedClassM = (classLoaderClass != null ? classLoaderClass : (classLoaderClass = new ClassLoader[0].getClass().getComponentType())).
					getDeclaredMethod("findLoadedClass", new Class[] { stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()) });
			findLoadedClassM.setAccessible(true);

			packagesF = (classLoaderClass != null ? classLoaderClass : (classLoaderClass = new ClassLoader[0].getClass().getComponentType())).
					getDeclaredField("packages");
			packagesF.setAccessible(true);
		}
		catch (NoSuchMethodException e) {
			// A missing member or refused access aborts class initialization, so no instance can
			// ever hold null handles.
			throw new RuntimeException(e);
		}
		catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		finally {
			defineClassMethod = defineClassM;
			definePackageMethod = definePackageM;
			getPackageMethod = getPackageM;
			findLoadedClassMethod = findLoadedClassM;
			packagesField = packagesF;
		}
	}
}
