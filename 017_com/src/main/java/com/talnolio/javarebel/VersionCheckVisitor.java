/*
 * Class visitor that ends reading at the header: a version above BytecodeHelper2.getClassVersion()
 * throws UnsupportedClassVersionError, otherwise TransformAbortException is thrown.
 */
package com.talnolio.javarebel;

final class VersionCheckVisitor extends NullClassVisitor {
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		if (version > BytecodeHelper2.getClassVersion()) {
			throw new UnsupportedClassVersionError("Unsupported major version "+version);
		}
		throw new TransformAbortException();
	}

}
