/*
 * Accepts names ending in .jar regardless of case and ignores the directory argument.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

final class JarFilenameFilter implements FilenameFilter {
	
	public boolean accept(File dir, String name) {
		// forcibly lowercase
		return name.toLowerCase().endsWith(".jar");
	}
	
}
