/*
 * Checks File.exists inside a PrivilegedAction so that FileUtil.exists can run the check under a
 * caller-supplied context.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileExistsAction implements PrivilegedAction {
	
	final File file;
	
	FileExistsAction(File file) {
		this.file = file;
	}
	
	public Boolean exists() {
		return file.exists();
	}
	
	public Object run() {
		return exists();
	}
	
}
