/*
 * Reads all of a file's bytes with RebelFileUtil.readFileBytes inside a PrivilegedAction, for
 * FileUtil.readBytes to use under a security manager.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileReadBytesAction implements PrivilegedAction {
	
	final File file;
	
	FileReadBytesAction(File file) {
		this.file = file;
	}
	
	public byte[] readBytes() {
		return RebelFileUtil.readFileBytes(file);
	}
	
	public Object run() {
		return readBytes();
	}
	
}
