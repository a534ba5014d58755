/*
 * Records the processor's patch id in a static final String field on the class. If the marker
 * field already exists, the id and a comma are appended to its constant. If the class has no such
 * field, one is added at visitEnd. visit must come first, because it records whether the class is
 * an interface, and that decides the new field's access.
 */
package com.talnolio.javarebel;

class MarkerInsertingVisitor extends DelegatingClassVisitor {

	boolean isInterface = false;
	boolean markerWritten = false;
	final AsmClassProcessor processor;

	MarkerInsertingVisitor(AsmClassProcessor processor, ClassVisitor cv) {
		super(cv);
		this.processor = processor;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		isInterface = AccessFlags.hasFlag(access, Opcodes.ACC_INTERFACE);
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		if ("_jr$$jrAlreadyPatched".equals(name)) {
			markerWritten = true;
			// Example: an existing constant of "p1," with patch id "p2" becomes "p1,p2,".
			value = value + processor.patchId + ",";
		}
		return super.visitField(access, name, desc, signature, value);
	}

	@Override
	public void visitEnd() {
		if (!markerWritten) {
			// Interface fields must be public static final, so the marker field is public on
			// interfaces and private everywhere else.
			int access = (isInterface ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE) | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_FINAL | Opcodes.ACC_STATIC;
			// goes through visitField above, which appends the patch id to the empty value
			visitField(access, "_jr$$jrAlreadyPatched", TypeDescriptor.getDescriptor(String.class), null, "");
		}
		super.visitEnd();
	}

}
