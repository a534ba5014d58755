/*
 * Checks File.isDirectory inside a PrivilegedAction, and FileUtil.isDirectory unboxes the Boolean
 * that run returns.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileIsDirectoryAction implements PrivilegedAction {
	
	final File file;
	
	FileIsDirectoryAction(File file) {
		this.file = file;
	}
	
	public Boolean isDirectory() {
		return file.isDirectory();
	}
	
	public Object run() {
		return isDirectory();
	}
	
}
