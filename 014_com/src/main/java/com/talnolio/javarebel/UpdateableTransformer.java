/*
 * Builds the visitor chain for updateable classes around a ReloadableClassRewriter. The
 * transformer counts as enabled only when that rewriter finds the methods unchanged.
 */
package com.talnolio.javarebel;

class UpdateableTransformer extends AbstractTransformer {

	private final boolean reloadable;

	/**
	 * Null until wrap runs, so isEnabled must only be called after wrap.
	 */
	private ReloadableClassVisitor2 updater = null;

	UpdateableTransformer(String name, String path, ClassLoader classLoader, byte[] classBytes, boolean reloadable) {
		super(name, path, classLoader, classBytes);
		this.reloadable = reloadable;
	}

	@Override
	public ClassVisitor wrap(ClassVisitor cv) {
		cv = ClassTransformer3.wrapForLoader(cv, name, classLoader);

		cv = new ParameterLocalsClassVisitor(cv);

		cv = new ClassVisitorWrapper(cv);

		cv = new CountingClassVisitor(cv);
		ReloadableClassRewriter rewriter = new ReloadableClassRewriter(cv, path, name, classLoader, reloadable);
		updater = rewriter;
		cv = new MethodWrappingClassVisitor(rewriter);
		cv = new MethodInterceptingVisitor(cv, path, classLoader, updater);
		SignatureCollector remapper = null;

		// Anonymous inner classes such as "a/B$1" get a SignatureCollector bound to their module
		// in the loader's group. This is skipped when DependentTypeLoader reports them as loading
		// from this loader.
		if (ClassHierarchyUtil.isAnonymousInner(name) && !DependentTypeLoader.isLoadingFrom(name, classLoader)) {

			ReloadModuleGroup group = ReloadRegistry.getLoaderModule(classLoader);
			Module module = group.getModuleByName(name);

			VersionedRemapper rm = new VersionedRemapper(name, module);
			cv = remapper = new SignatureCollector(cv, rm);
		}


		cv = new ClassInfoVisitor(cv, name, updater.getReloadContext());
		LambdaRegistry ci = ((ClassInfoVisitor)cv).getClassInfo();
		updater.setClassInfo(ci);

		// The collector's owner can be set only once the class info exists.
		if (remapper != null)
			remapper.setOwner(ci);

		if (ClassTransformer3.LOG.isTraceEnabled()) {
			cv = new ClassInfoRecorder(cv);
		}

		cv = new TaggedVisitor(cv, "updateable");

		return cv;
	}

	@Override
	boolean isEnabled() {
		return updater.isMethodsUnchanged();
	}
}
