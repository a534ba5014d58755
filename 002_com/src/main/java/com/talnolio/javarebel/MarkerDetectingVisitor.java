/*
 * Sets markerFound[0] when the class's marker field holds a constant that contains the processor's
 * patch id followed by a comma, which is the form MarkerInsertingVisitor writes.
 */
package com.talnolio.javarebel;

class MarkerDetectingVisitor extends DelegatingClassVisitor {

	final boolean[] markerFound;
	final AsmClassProcessor processor;

	MarkerDetectingVisitor(AsmClassProcessor processor, ClassVisitor cv, boolean[] markerFound) {
		super(cv);
		this.markerFound = markerFound;
		this.processor = processor;
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		if ("_jr$$jrAlreadyPatched".equals(name)) {
			// Example: a value of "p1,p2," with patch id "p2" gives true. A null constant gives
			// false.
			markerFound[0] = value != null && value.toString().contains(processor.patchId + ",");
		}
		return super.visitField(access, name, desc, signature, value);
	}

}
