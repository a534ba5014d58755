/*
 * Wraps the method visitor of each non-native, non-abstract method in an ArrayAccessRewriter,
 * passing the owner, loader, settings and one TypeHierarchy built per class and shared by all its
 * methods. Native and abstract methods, every method once settings reports modified, and methods
 * for which the next visitor returns null are passed through unwrapped.
 */
package com.talnolio.javarebel;

public final class MethodInterceptingVisitor extends ClassAdapter {

	private final String owner;

	private final TypeHierarchy resourceLookup;

	private final ClassLoader loader;

	private final ReloadableClassVisitor2 settings;

	public MethodInterceptingVisitor(ClassVisitor v, String owner, ClassLoader loader, ReloadableClassVisitor2 settings) {
		super(v);

		this.owner = owner;
		this.loader = loader;
		this.settings = settings;
		this.resourceLookup = new TypeHierarchy(loader);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
		if (visitor != null) {
			if (AccessFlags.isNative(access) || AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT) || settings.isModified()) {
				return visitor;
			} else {
				return new ArrayAccessRewriter(visitor, owner, access, name, desc, resourceLookup, loader, settings);
			}
		} else {
			return null;
		}
	}
}
