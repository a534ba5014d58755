/*
 * Reports itself as selective and sets instrumentMethod per method from its name, so every method
 * except toString is flagged for instrumentation; overloads of toString are skipped too.
 */
package com.talnolio.javarebel;

public class ToStringSkippingVisitor extends ClassReloadAdapter {

	public ToStringSkippingVisitor(String version, ClassVisitor cv, ClassLoader loader) {
		super(version, cv, loader);
	}
	
	@Override
	public boolean isSelective() {
		return true;
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,  String signature, String[] exceptions) {
		instrumentMethod = !name.equals("toString");
		return super.visitMethod(access, name, desc, signature, exceptions);
	}

}
