/*
 * Class visitor that routes each non-native method through a ReflectionAdapter built from that
 * method's access flags, name, descriptor and the shared ClassDescriptorBuilder; native methods
 * carry no bytecode and are forwarded unchanged.
 */
package com.talnolio.javarebel;

/**
 * Wraps every non-native method with a ReflectionAdapter.
 */
public class BridgeMethodClassVisitor extends ClassAdapter implements Opcodes {

	private final ClassDescriptorBuilder filter;
	public BridgeMethodClassVisitor(ClassVisitor cv, ClassDescriptorBuilder filter) {
		super(cv);
		this.filter = filter;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// 0x100 is the ACC_NATIVE access flag.
		if ((access & 0x100) == 0) { // not native
			return new ReflectionAdapter(super.visitMethod(access, name, desc, signature, exceptions), access, name, desc, filter);
		} else {
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
	}

}
