package com.talnolio.javarebel;

/**
 * Adapts field accessor creation and adds a doSecurityCheck method if missing.
 */
public class FieldAccessorVisitor extends ClassReloadAdapter {

	private boolean securityCheckSeen = false;
	
	public FieldAccessorVisitor(String version, ClassVisitor cv, ClassLoader loader) {
		super(version, cv, loader);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// find out security-check method
		// and the field accessor factory method
		securityCheckSeen |= name.equals("doSecurityCheck") 
				&& desc.equals("(Ljava/lang/Object;)V");
		// Recomputed for every method before delegating, so only getFieldAccessor taking an Object
		// first is instrumented.
		instrumentMethod = name.equals("getFieldAccessor") 
				&& desc.startsWith("(" + ClassNameConstants.objectDescriptor);
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if(instrumentMethod) {
			// operate
			mv = new FieldAccessorAdapter(mv);
		}
		return mv;
	}
	
	@Override
	public void visitEnd() {
		// add an empty doSecurityCheck method before class ends
		if (!securityCheckSeen) {
			// 4098 is 0x1002, which is private and synthetic. The method is added only when the
			// class lacks it, and its body is a bare return.
			instrumentMethod = true;
			MethodVisitor mv = super.visitMethod(4098, "doSecurityCheck", "(Ljava/lang/Object;)V", null, null);
			mv.visitCode();
			mv.visitInsn(177);
			mv.visitMaxs(0, 1);
			mv.visitEnd();
		}
		super.visitEnd();
	}
}
