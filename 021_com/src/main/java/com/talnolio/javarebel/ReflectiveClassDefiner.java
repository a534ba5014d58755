/*
 * Defines classes straight into a given class loader by calling ClassLoader's protected
 * defineClass, getPackage and definePackage through reflection. The static block looks these
 * methods up once and opens them with setAccessible, sharing the argument types cached in
 * RebelClassLoaders. Every instance then uses them on its own loader. Each instance also owns a
 * RebelRuntime built from the same loader and a resource source.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassResourceSource;

final class ReflectiveClassDefiner implements RebelRuntimeHost {
	private static Method getPackageMethod;
	private static Method definePackageMethod;
	private static Method defineClassMethod;
	private RebelRuntime runtime;
	private ClassLoader classLoader;
	
	public ReflectiveClassDefiner(ClassLoader loader, ClassResourceSource source) {
		this.classLoader = loader;
		this.runtime = new RebelRuntime(loader, source);
	}
	
	/**
	 * A URLClassLoader serves as its own resource source through UrlResourceSource.
	 */
	public ReflectiveClassDefiner(URLClassLoader loader) {
		this.classLoader = loader;
		this.runtime = new RebelRuntime(loader, new UrlResourceSource(loader));
	}
	
	public final Class defineRebelClass(String className, byte[] classBytes) {
		try {
			// Names without a dot are in the default package, so no package is looked up or
			// defined.
			if (className.lastIndexOf('.') != -1) {
				// For example a.b.C gives the package name a.b.
				String packageName = className.substring(0, className.lastIndexOf('.'));
				
				// A package is defined only when the loader has none by that name yet. Every
				// specification and implementation detail is null and there is no seal base, so
				// the package is unsealed.
				if (getPackageMethod.invoke(classLoader, packageName) == null)
					definePackageMethod.invoke(classLoader, packageName, null, null, null, null,
							null, null, null);
			}
			
			// The whole array is the class file: offset 0 and length classBytes.length.
			Class definedClass = (Class) defineClassMethod.invoke(classLoader, className,
					classBytes, new Integer(0), new Integer(classBytes.length));
			return definedClass;
		} catch (InvocationTargetException exception) {
			InvocationTargetException ex = exception;
			// The exception thrown inside the loader is unwrapped before logging, so the log and
			// the caller see the real failure rather than the reflection wrapper.
			RebelLogger.error(exception.getTargetException());
			throw RebelUtils.rethrow(ex.getTargetException());
		} catch (Throwable exception) {
			Throwable ex = exception;
			RebelLogger.error(exception);
			throw RebelUtils.rethrow(ex);
		}
	}
	
	public final RebelRuntime getRebelRuntime() {
		return runtime;
	}
	
	/**
	 * Initialize reflective method fields
	 * @throws RuntimeException
	 */
	static {
		// A missing method is turned into a RuntimeException, which makes initialization of this
		// class fail.
		try {
			if (RebelClassLoaders.classLoaderType == null) RebelClassLoaders.classLoaderType = RebelClassLoaders.classOf("java.lang.ClassLoader");
			if (RebelClassLoaders.stringType == null) RebelClassLoaders.stringType = RebelClassLoaders.classOf("java.lang.String");
			if (RebelClassLoaders.byteArrayType == null) RebelClassLoaders.byteArrayType = RebelClassLoaders.classOf("[B");
			Class[] classArgs = new Class[]{RebelClassLoaders.stringType, RebelClassLoaders.byteArrayType,
					Integer.TYPE, Integer.TYPE};
			// defineClass(String, byte[], int, int) is protected, so setAccessible is needed
			// before it can be invoked from here; the same holds for getPackage and definePackage
			// below.
			defineClassMethod = RebelClassLoaders.classLoaderType.getDeclaredMethod("defineClass", classArgs);
			defineClassMethod.setAccessible(true);
			
			if (RebelClassLoaders.classLoaderType == null) RebelClassLoaders.classLoaderType = RebelClassLoaders.classOf("java.lang.ClassLoader");
			if (RebelClassLoaders.stringType == null) RebelClassLoaders.stringType = RebelClassLoaders.classOf("java.lang.String");
			Class[] packageArgs = new Class[]{RebelClassLoaders.stringType};
			getPackageMethod = RebelClassLoaders.classLoaderType.getDeclaredMethod("getPackage", packageArgs);
			getPackageMethod.setAccessible(true);
			
			if (RebelClassLoaders.classLoaderType == null) RebelClassLoaders.classLoaderType = RebelClassLoaders.classOf("java.lang.ClassLoader");
			if (RebelClassLoaders.stringType == null) RebelClassLoaders.stringType = RebelClassLoaders.classOf("java.lang.String");
			if (RebelClassLoaders.urlType == null) RebelClassLoaders.urlType = RebelClassLoaders.classOf("java.net.URL");
			Class[] packageDefinitionArgs = new Class[]{RebelClassLoaders.stringType, RebelClassLoaders.stringType,
					RebelClassLoaders.stringType,
					RebelClassLoaders.stringType, RebelClassLoaders.stringType, RebelClassLoaders.stringType,
					RebelClassLoaders.stringType,
					RebelClassLoaders.urlType};
			definePackageMethod = RebelClassLoaders.classLoaderType.getDeclaredMethod("definePackage", packageDefinitionArgs);
			definePackageMethod.setAccessible(true);
		} catch (NoSuchMethodException exception) {
			throw new RuntimeException(exception);
		}
	}
}
