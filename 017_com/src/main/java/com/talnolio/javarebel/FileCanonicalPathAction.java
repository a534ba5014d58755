/*
 * Runs File.getCanonicalPath as a PrivilegedExceptionAction. An IOException it throws reaches
 * FileUtil.canonicalPath wrapped in PrivilegedActionException, and that method unwraps it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

final class FileCanonicalPathAction implements PrivilegedExceptionAction {
	
	final File file;
	
	FileCanonicalPathAction(File file) {
		this.file = file;
	}
	
	public String canonicalPath() throws IOException {
		return file.getCanonicalPath();
	}
	
	public Object run() throws Exception {
		return canonicalPath();
	}
	
}
