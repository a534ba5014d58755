package com.sun.facelets.compiler;

/**
 * The taglib being created on the current thread (see TagLibraryUtil): relative tag paths are
 * resolved against its location.
 */
public class TaglibCreationContext {

	private final String taglibLocation;

	public TaglibCreationContext(String taglibLocation) {
		this.taglibLocation = taglibLocation;
	}

	public String getTaglibLocation() {
		return taglibLocation;
	}
}
