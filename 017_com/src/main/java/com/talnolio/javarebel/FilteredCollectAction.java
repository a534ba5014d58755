/*
 * Runs FileUtil's non-privileged collector inside a PrivilegedAction, so collectFilesSecured can
 * walk a tree under a caller's context and get back the included regular files only.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FilteredCollectAction implements PrivilegedAction {
	
	final File file;
	
	final PatternFilter filter;
	
	FilteredCollectAction(File base, PatternFilter filter) {
		this.file = base;
		this.filter = filter;
	}
	
	public File[] collectFiles() {
		return FileUtil.collectFilesNoContext(file, filter);
	}
	
	public Object run() {
		return collectFiles();
	}
	
}
