package com.talnolio.javarebel;

/**
 * Exposes the owner and class entry of one ClassManager as a ResourceContext2, looking both up
 * again on every call.
 */
final class RebelContextDelegate implements ResourceContext2 {

	final ClassManager manager;

	RebelContextDelegate(ClassManager manager) {
		this.manager = manager;
	}

	public String getName() {
		return ClassManager.ownerOf(manager).getName();
	}

	public ClassLoader getClassLoader() {
		return ClassManager.ownerOf(manager).getClassLoader();
	}

	public ClassFileEntry getResourceInfo() {
		return ClassManager.classInfoOf(manager);
	}
}
