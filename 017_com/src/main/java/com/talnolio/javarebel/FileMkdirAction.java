/*
 * Creates a single directory level with File.mkdir inside a PrivilegedAction and returns whether
 * it was created.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileMkdirAction implements PrivilegedAction {
	
	final File file;
	
	FileMkdirAction(File file) {
		this.file = file;
	}
	
	public Boolean mkdir() {
		return file.mkdir();
	}
	
	public Object run() {
		return mkdir();
	}
	
}
