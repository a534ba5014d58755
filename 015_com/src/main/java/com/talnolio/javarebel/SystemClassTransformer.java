/*
 * Builds the visitor chain for system classes. Events enter at FlaggedVisitor and pass through
 * WrappingClassAdapter, ReaderAdapter, ReloadableClassTransformer, a pass-through ClassAdapter,
 * FrameBufferingClassVisitor and ClassBuilderAdapter before they reach the writer. The same
 * transformer is handed to the wrapping and flagged visitors.
 */
package com.talnolio.javarebel;

class SystemClassTransformer extends InstrumentationStrategy {
	private final boolean useSystemMode;

	SystemClassTransformer(String javaClassName, String classDesc, ClassLoader classLoader, byte[] classBytes, boolean mixed) {
		super(javaClassName, classDesc, classLoader, classBytes);
		this.useSystemMode = mixed;
	}

	@Override
	public ClassVisitor wrap(ClassVisitor writer) {
		writer = new ClassBuilderAdapter(writer);

		writer = new FrameBufferingClassVisitor(writer);

		ClassVisitor stripVisitor = new ClassAdapter(writer);

		ReloadableClassTransformer transformer = new ReloadableClassTransformer(stripVisitor, classDesc, classLoader,
				new ClassMetadata(javaClassName, null), useSystemMode);

		ClassVisitor visitor = new ReaderAdapter(transformer);

		visitor = new WrappingClassAdapter(visitor, classDesc, classLoader, transformer);
		return new FlaggedVisitor(visitor, "system", transformer);
	}
}
