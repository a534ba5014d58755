/*
 * Builds the visitor chain for updateable classes around a ClassDescriptor made from the class
 * bytes and the loader's module group. The reload visitor sits next to the writer, while the name
 * mapper and ClassOutputAdapter receive events first.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

class UpdateableClassTransformer extends InstrumentationStrategy {
	/**
	 * Set only by wrap, so isRedefinable must be called after wrap; before that this field is
	 * null.
	 */
	private ReloadableClassEditor2 classTransformer = null;
	private final boolean updateOnSuperFinalize;

	UpdateableClassTransformer(String javaClassName, String classDesc, ClassLoader classLoader, byte[] classBytes, boolean updateOnSuperFinalize) {
		super(javaClassName, classDesc, classLoader, classBytes);
		this.updateOnSuperFinalize = updateOnSuperFinalize;
	}

	@Override
	public ClassVisitor wrap(ClassVisitor writer) {
		ClassDescriptor mainVersion = DescriptorFactory.create(javaClassName, classBytes, ModuleRegistry.getModuleGroup(classLoader));

		writer = ClassTransformer2.wrapWithReloadVisitor(writer, javaClassName, classLoader, mainVersion);
		writer = new ClassBuilderAdapter(writer);

		writer = new FrameBufferingClassVisitor(writer);

		ClassVisitor stripVisitor = new ClassAdapter(writer);

		classTransformer = new ReloadableClassEditor2(stripVisitor, classDesc, javaClassName, classLoader, mainVersion, updateOnSuperFinalize);

		ClassVisitor visitor = new ReaderAdapter(classTransformer);

		visitor = new WrappingClassAdapter(visitor, classDesc, classLoader, classTransformer);
		// Trace output is added to the chain only when trace logging is on.
		if (ClassTransformer2.log.isTraceEnabled()) {
			visitor = new TraceAdapter(visitor);
		}

		visitor = ClassTransformer2.wrapWithNameMapper(visitor, javaClassName, classLoader);

		visitor = new ClassOutputAdapter(visitor);
		return new NamedVisitor(visitor, "updateable");
	}

	@Override
	boolean isRedefinable() {
		return classTransformer.hasNoSuperInfo();
	}
}
