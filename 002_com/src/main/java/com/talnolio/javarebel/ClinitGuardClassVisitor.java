package com.talnolio.javarebel;

/**
 * A class visitor adapter that replaces the body of every method that has code with
 * <code>throw new Error(errorMessage)</code>. The static initializer is emptied instead.
 * For instance the following class:
 * <code>
 * public class A {
 *     static {
 *         init();
 *     }
 *     private A(){}
 *     void a(){}
 * }
 * </code>
 * will effectively become:
 * <code>
 * public class A {
 * 		static {
 * 		}
 *     private A(){
 *     	throw new Error("Error!");
 *     }
 *     void a(){
 *     	throw new Error("Error!");
 *     }
 * }
 * </code>
 *
 */
public class ClinitGuardClassVisitor extends DelegatingClassVisitor implements Opcodes {

	private final String errorMessage;

	public ClinitGuardClassVisitor(ClassVisitor cv, String errorMessage) {
		super(cv);
		this.errorMessage = errorMessage;
	}

	/**
	 * Every method is wrapped. Methods without code never get visitCode, so they receive no body.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Matching both the name and the descriptor ()V identifies the static initializer.
		boolean isStaticInitializer = "<clinit>".equals(name) && "()V".equals(desc);
		return new ClinitGuardMethodVisitor(mv, isStaticInitializer, errorMessage);
	}

}
