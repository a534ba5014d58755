/*
 * Wraps File.canWrite in a PrivilegedAction so FileUtil.canWrite can run the check under a given
 * access control context.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileCanWriteAction implements PrivilegedAction {
	
	final File file;
	
	FileCanWriteAction(File file) {
		this.file = file;
	}
	
	public Boolean canWrite() {
		return file.canWrite();
	}
	
	public Object run() {
		return canWrite();
	}
	
}
