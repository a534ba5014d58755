/*
 * Wraps another source for WAR packages: after the inner source fills the directory, the jars in
 * WEB-INF/lib are renamed to the ids in their configs.
 */
package com.talnolio.javarebel;

import java.io.File;

public class WarSource extends Source {

	private Source source;

	public WarSource(Source source) {
		this.source = source;
	}

	public void unpackTo(File targetDir) {
		source.unpackTo(targetDir);
	}

	public void packFrom(File sourceDir) {
		source.packFrom(sourceDir);

		File webInf = new File(sourceDir, "WEB-INF");
		File libDir = new File(webInf, "lib");

		SourceUtils.renameJarsIn(libDir);
	}

	public String getPath() {
		return source.getPath();
	}
	
	public String toString() {
		return "WarSource [" + source.toString() + "]";
	}
}
