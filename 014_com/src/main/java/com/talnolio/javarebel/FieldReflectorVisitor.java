/*
 * Wraps the four field value getters and setters of the serialization field reflector, so each
 * starts with a state migration call on its object argument. All other methods pass through
 * unchanged.
 */
package com.talnolio.javarebel;

/**
 * Hooks the field value getters and setters of the serialization
 * field reflector.
 */
public class FieldReflectorVisitor extends ClassReloadAdapter {

	/**
	 * Internal name of the targeted reflector class; no method in this class reads it.
	 */
	public static final String FIELD_READER_CLASS = "java/io/ObjectStreamClass$FieldReflector";
	
	public FieldReflectorVisitor(ClassVisitor cv, String version, ClassLoader loader) {
		super(version, cv, loader);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		// Getters read field values and setters write them, but both get the same wrapper;
		// matching is by name only.
		boolean isMarshaller = name.equals("getPrimFieldValues")
								|| name.equals("getObjFieldValues");

		boolean isUnmarshaller = name.equals("setPrimFieldValues")
								|| name.equals("setObjFieldValues");

		if (isMarshaller || isUnmarshaller) {
			mv = new FieldReflectorMethodVisitor(this, mv);
		}
		return mv;
	}
}
