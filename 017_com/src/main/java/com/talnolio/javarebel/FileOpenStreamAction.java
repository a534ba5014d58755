/*
 * Opens a file's stream with RebelFileUtil.openInputStream inside a PrivilegedAction, for
 * FileUtil.openInputStream to use when a context and a security manager are present.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.security.PrivilegedAction;

final class FileOpenStreamAction implements PrivilegedAction {

	final File file;

	FileOpenStreamAction(File file) {
		this.file = file;
	}

	public InputStream openStream() {
		return RebelFileUtil.openInputStream(file);
	}
	
	public Object run() {
		return openStream();
	}

}
