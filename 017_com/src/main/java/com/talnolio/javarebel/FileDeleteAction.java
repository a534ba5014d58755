/*
 * Deletes a file inside a PrivilegedAction and returns the boxed boolean from File.delete, which
 * FileUtil.deleteFile unboxes.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileDeleteAction implements PrivilegedAction {
	
	final File file;
	
	FileDeleteAction(File file) {
		this.file = file;
	}
	
	public Boolean delete() {
		return file.delete();
	}
	
	public Object run() {
		return delete();
	}
	
}
