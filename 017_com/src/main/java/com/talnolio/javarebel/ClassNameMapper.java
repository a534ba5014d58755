package com.talnolio.javarebel;

/**
 * ClassLoaderState implements this using the names stored by recordRename.
 */
public interface ClassNameMapper {
	/**
	 * Maps an original class name to the name it was renamed to,
	 * or returns it unchanged if it was not renamed.
	 */
	public String toRenamedName(String originalClassName);
}
