/*
 * Runs FileUtil's directory walker inside a PrivilegedAction for listFilesRecursive. The field
 * named recursive carries that method's followLinks flag, which skips names by extension.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FilteredListAction implements PrivilegedAction {

	final File file;
	
	final PatternFilter filter;
	
	final boolean recursive;

	FilteredListAction(File file, PatternFilter filter, boolean recursive) {
		this.file = file;
		this.filter = filter;
		this.recursive = recursive;
	}

	public File[] listFilesFiltered() {
		return FileUtil.listFilesNoContext(file, filter, recursive);
	}

	public Object run() {
		return listFilesFiltered();
	}

}
