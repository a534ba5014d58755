/*
 * When reflection support and the feature flag are both on, wraps setAccessible0 with the
 * descriptor (AccessibleObject, boolean) so the injected check runs first. Any other method, or
 * any method while either flag is off, passes through unchanged.
 */
package com.talnolio.javarebel;

public class SetAccessibleVisitor extends ClassReloadAdapter {

	public SetAccessibleVisitor(String version, ClassVisitor cv, ClassLoader loader) {
		super(version, cv, loader);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (JRebelBootstrap.reflectionEnabled && FeatureSettings.isUnusedFlag()) {
			if (name.equals("setAccessible0")
			    && desc.equals("(Ljava/lang/reflect/AccessibleObject;Z)V")) {
				mv = new SetAccessibleMethodVisitor(mv);
			}
		}
		return mv;
	}
}
