package com.talnolio.javarebel;

/**
 * Remaps the methods of a class and rewrites their calls to conflicting members.
 */
public class ClassRewriter extends ApiClassAdapter {

	private final ConflictAwareRemapper settings;
	private final ConflictMethodGenerator generator;

	/**
	 * Initializer.
	 *
	 * @param next the next class builder to process
	 * @param settings remapping settings
	 * @param info the raw, unmapped class info
	 */
	public ClassRewriter(ClassVisitor next, ConflictAwareRemapper settings, ClassContext info) {
		super(next, settings);

		this.settings = settings;
		// One generator serves every method of the class, so its conflictCount yields lambda ids
		// unique within the class.
		this.generator = new ConflictMethodGenerator(next, settings, info);
	}

	/**
	 * Handles the wrapping of the method after the parent processing.
	 *
	 * @param access the access modifiers of the method
	 * @param name the internal name of the method
	 * @param desc the descriptor of the method
	 * @param mv the parent method visitor
	 * @return the visitor wrapping the parent visitor
	 */
	private MethodVisitor wrapMethodVisitor(final int access, final String name, final String desc, final MethodVisitor mv) {
		return new CallRewritingVisitor(access, name, desc, mv, settings, generator);
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
		final String mappedName = settings.mapMethodName(className, name, desc);
		final String mappedDesc = settings.mapMethodDesc(desc);
		final String mappedSig = settings.mapTypeName(signature, false);
		final String[] mappedExceptions = exceptions == null ? null : settings.mapTypes(exceptions);
		// Name, descriptor, signature and exceptions are all mapped before the next builder sees
		// them; a null exceptions array stays null.
		final MethodVisitor mv = cv.visitMethod(access, mappedName, mappedDesc, mappedSig, mappedExceptions);

		// A null visitor means the method is dropped downstream, so nothing is wrapped. The
		// wrapper gets the original name but the mapped descriptor.
		return mv == null ? null : wrapMethodVisitor(access, name, mappedDesc, mv);
	}

}
