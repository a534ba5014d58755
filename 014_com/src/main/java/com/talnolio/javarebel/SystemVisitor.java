package com.talnolio.javarebel;

/**
 * The tagged visitor ending the chain built for system classes.
 */
class SystemVisitor extends TaggedVisitor {

	private final ReloadableClassVisitor state;

	public SystemVisitor(ClassVisitor parent, String tag, ReloadableClassVisitor state) {
		super(parent, tag);
		this.state = state;
	}

	/**
	 * Reads the same reloader that SystemTransformer places further down this chain.
	 */
	boolean isEnabled() {
		return state.getRebelMarked();
	}

}
