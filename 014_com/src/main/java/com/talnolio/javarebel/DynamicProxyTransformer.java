/*
 * Builds a chain of visitors for a class, each wrapping the one before, with a
 * StaticReloadableClass at its core. Both the method wrapper and the interceptor use that
 * reloader. isEnabled is not overridden, so it stays true.
 */
package com.talnolio.javarebel;

class DynamicProxyTransformer extends AbstractTransformer {

	private final boolean reloadable;

	DynamicProxyTransformer(String name, String path, ClassLoader classLoader, byte[] classBytes, boolean reloadable) {
		super(name, path, classLoader, classBytes);
		this.reloadable = reloadable;
	}

	@Override
	public ClassVisitor wrap(ClassVisitor cv) {
		cv = ClassTransformer3.wrapForLoader(cv, name, classLoader);

		cv = new ParameterLocalsClassVisitor(cv);

		cv = new ClassVisitorWrapper(cv);

		cv = new CountingClassVisitor(cv);
		StaticReloadableClass reloader = new StaticReloadableClass(cv, path, name, classLoader, reloadable);
		cv = new MethodWrappingClassVisitor(reloader);
		cv = new MethodInterceptingVisitor(cv, path, classLoader, reloader);

		// The class info exists only once ClassInfoVisitor is built, so it is handed back to the
		// reloader afterwards.
		cv = new ClassInfoVisitor(cv, name, reloader.getReloadContext());
		LambdaRegistry ci = ((ClassInfoVisitor)cv).getClassInfo();
		reloader.setClassInfo(ci);

		cv = new TaggedVisitor(cv, "dynamicProxy");
		return cv;
	}
}
