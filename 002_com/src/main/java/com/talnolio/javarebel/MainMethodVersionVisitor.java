package com.talnolio.javarebel;

/**
 * Raises the class file version to at least 49 and injects a call to {@code MainHook.main}
 * at the start of supported {@code main} methods.
 */
public class MainMethodVersionVisitor extends DelegatingClassVisitor implements Opcodes {

	/** Name of the target class */
	String className;
	private int majorVersion;

	public MainMethodVersionVisitor(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		// Only the low 16 bits, the major version, are kept for the comparisons with 65 and V1_5.
		majorVersion = version & 65535;
		// Never lowers the version, e.g. 46 becomes V1_5 and 52 stays 52; minor version bits are
		// not passed on.
		super.visit(Math.max(majorVersion, Opcodes.V1_5), access, name,
				signature, superName, interfaces);
		// Set in visit, which runs before any visitMethod, so MainMethodInjector can read it.
		className = name;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature,
				exceptions);
		// Same test as MainMethodDetector; only matching methods get the injector, others pass
		// through unchanged.
		if (name.equals("main") && (desc.equals("([Ljava/lang/String;)V") || (majorVersion >= Opcodes.V21) && "()V".equals(desc)) &&
			(java.lang.reflect.Modifier.isStatic(access) && java.lang.reflect.Modifier.isPublic(access) ||
			((majorVersion >= Opcodes.V21) && !java.lang.reflect.Modifier.isStatic(access) && !java.lang.reflect.Modifier.isPrivate(access)))) {
			// prepend the main hook
			return new MainMethodInjector(this, mv, desc.equals("([Ljava/lang/String;)V"), java.lang.reflect.Modifier.isStatic(access));
		}
		return mv;
	}
}
