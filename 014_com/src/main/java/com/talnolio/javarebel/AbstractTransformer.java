package com.talnolio.javarebel;

/**
 * Holds the inputs of one class transformation; each subclass builds its own visitor chain in
 * wrap.
 */
abstract class AbstractTransformer {

	protected final String name;

	protected final String path;

	protected final ClassLoader classLoader;

	protected final byte[] classBytes;

	AbstractTransformer(String name, String path, ClassLoader classLoader, byte[] classBytes) {
		this.name = name;
		this.path = path;
		this.classLoader = classLoader;
		this.classBytes = classBytes;
	}

	/**
	 * Wraps the given visitor into the chain of visitors of this transformer.
	 */
	abstract ClassVisitor wrap(ClassVisitor parent);

	boolean isEnabled() {
		return true;
	}
}
