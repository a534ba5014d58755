/*
 * Lists a directory with File.listFiles inside a PrivilegedAction and passes the array through
 * unchanged, or null when the listing fails.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileListFilesAction implements PrivilegedAction {
	
	final File file;
	
	FileListFilesAction(File file) {
		this.file = file;
	}
	
	public File[] listFiles() {
		return file.listFiles();
	}
	
	public Object run() {
		return listFiles();
	}
	
}
