/*
 * Wraps another source for EAR packages: after the inner source fills the directory, a marker file
 * is deleted and META-INF/application.xml is read to expand the listed modules.
 */
package com.talnolio.javarebel;

import java.io.File;

public class EarSource extends Source {

	private Source source;

	public EarSource(Source source) {
		this.source = source;
	}

	public void unpackTo(File targetDir) {
		source.unpackTo(targetDir);
	}

	public void packFrom(File sourceDir) {
		source.packFrom(sourceDir);

		File marker = new File(sourceDir, ".beamarker.dat");
		// A marker that exists but cannot be deleted aborts before application.xml is parsed.
		if (marker.exists() && !marker.delete()) {
			throw new RuntimeException("Could not delete '" + marker + "'.");
		}

		SourceUtils.scanEarXml(sourceDir);
	}

	public String getPath() {
		return source.getPath();
	}

	public String toString() {
		return "EarSource [" + source.toString() + "]";
	}
}
