package com.talnolio.javarebel;

class SetAccessibleMethodVisitor extends mO implements BundleHook {

	public SetAccessibleMethodVisitor(CodeEmitter mv) {
		super(mv);
	}

	public void a_2() {
		super.a_2();
		mN out = new mN();
		// The method returns early only when the flag is false and isManagedClassMember is true.
		// In every other case control reaches out and the original body runs.
		mv.b(21, 1); 							// get flag
		mv.a(154, out); 						// skip if true
		AccessFlags.placeStart(mv, out);
		AccessFlags.placeEnd(mv, out);
		mv.b(25, 0);									// get object
		mv.a(184, AsmTypes.internalName(ReloaderUtil2.class), "isManagedClassMember", "(Ljava/lang/reflect/AccessibleObject;)Z", false); // call static method
		mv.a(153, out);						// skip if false
		
		mv.a(177);								// abort
		mv.a(out);											// skipped
	}


}
