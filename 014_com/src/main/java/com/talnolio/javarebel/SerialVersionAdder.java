/*
 * Computes the class's serial version the way the base adder does, but with SHA-1 from the shared
 * bundled provider. It then writes that value into two synthetic static final long fields,
 * _jr$$SID and serialVersionUID.
 */
package com.talnolio.javarebel;

import java.security.MessageDigest;

/**
 * Adds static identifier for each class.
 */
class SerialVersionAdder extends SerialVersionUIDAdder {

	final ClassTransformer3 owner;
	public SerialVersionAdder(ClassTransformer3 owner, ClassVisitor cv) {
		super(327680, cv);
		this.owner = owner;
	}

	@Override
	protected byte[] sha1(byte[] bytes) {
		try {
			// Any digest failure surfaces as an UnsupportedOperationException that carries the
			// original exception's text.
			MessageDigest md = MessageDigest.getInstance("SHA-1", ClassTransformer3.BOUNCY_CASTLE);
			return md.digest(bytes);
		}
		catch (Exception ex) {
			throw new UnsupportedOperationException(ex.toString());
		}
	}

	@Override
	protected void addSVUID(long SUID) {
		{
			// Flags 4120 are synthetic, static and final, and SUID is given as the constant value,
			// so no initializer code is needed.
			FieldVisitor sidFiledVisitor = super.visitField(4120,
			                                       "_jr$$SID",
			                                       "J",
			                                       null, SUID);
			if (sidFiledVisitor != null) {
				sidFiledVisitor.visitEnd();
			}
		}
		{
			// serialVersionUID field with the same value
			FieldVisitor fv = super.visitField(4120, "serialVersionUID", "J", null, SUID);
			if (fv != null) {
				fv.visitEnd();
			}
		}
	}
}
