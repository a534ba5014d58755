/*
 * Remaps each method's name, descriptor, signature and exceptions through ConflictRemapper and
 * routes the method body through a RewritingMethodVisitor. All methods share one ConflictGenerator
 * built over the next visitor and the changed class.
 */
package com.talnolio.javarebel;

public class RewritingClassVisitor extends RemappingClassAdapter {
	private final ConflictRemapper config;
	private final ConflictGenerator bridge;
	
	public RewritingClassVisitor(ClassVisitor v, ConflictRemapper config, ClassChange pd) {
		super(v, config);
		this.config = config;
		this.bridge = new ConflictGenerator(v, config, pd);
	}

	private MethodVisitor wrapMethodVisitor(int access, String name, String desc, MethodVisitor mv) {
		return new RewritingMethodVisitor(access, name, desc, mv, config, bridge);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		// The method visitor gets the original name but the remapped descriptor; a null from the
		// next visitor skips the body.
		String param = name;
		name = config.mapMethodName(className, name, desc);
		desc = config.mapMethodDesc(desc);
		signature = config.mapSignature(signature, false);
		exceptions = exceptions == null ? null : config.mapTypes(exceptions);
		MethodVisitor visitor = cv
				.visitMethod(access, name, desc, signature, exceptions);
		return visitor == null ? null : wrapMethodVisitor(access, param, desc, visitor);
	}
}
