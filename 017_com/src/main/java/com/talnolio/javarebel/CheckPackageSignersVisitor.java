package com.talnolio.javarebel;

class CheckPackageSignersVisitor extends mO {

	final SecureClassLoaderVisitor owner;
	
	CheckPackageSignersVisitor(SecureClassLoaderVisitor owner, MethodVisitor mw) {
		super(mw);
		this.owner = owner;
	}

	public void a_2() {
		super.a_2();

		mN out = new mN();
		// Returns at once when isPluginClassActive is true for the String in local slot 2;
		// otherwise jumps to out.
		mv.b(25, 2); // aload 2
		mv.a(184, AsmTypes.internalName(RebelState.class), "isPluginClassActive", "(Ljava/lang/String;)Z", false); // call static method
		mv.a(153, out); // skip if false
		mv.a(177); // abort

		mv.a(out);
	}
}
