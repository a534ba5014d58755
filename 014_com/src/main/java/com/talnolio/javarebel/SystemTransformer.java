/*
 * Builds the visitor chain for system classes, each visitor wrapping the one before. The
 * ReloadableClassVisitor at its core is shared with the interceptor and with SystemVisitor, whose
 * isEnabled reports that visitor's rebel mark.
 */
package com.talnolio.javarebel;

/**
 * A transformer for system classes.
 */
class SystemTransformer extends AbstractTransformer {

	private final boolean reloadable;

	SystemTransformer(String name, String path, ClassLoader classLoader, byte[] classBytes, boolean reloadable) {
		super(name, path, classLoader, classBytes);
		this.reloadable = reloadable;
	}

	@Override
	public ClassVisitor wrap(ClassVisitor cv) {
		cv = new ParameterLocalsClassVisitor(cv);

		cv = new CountingClassVisitor(cv);
		ReloadableClassVisitor reloader = new ReloadableClassVisitor(cv, path, classLoader, reloadable);
		cv = new MethodWrappingClassVisitor(reloader);
		cv = new MethodInterceptingVisitor(cv, path, classLoader, reloader);

		cv = new SystemVisitor(cv, "system", reloader);

		return cv;
	}
}
