/*
 * Serves a web application that is already unpacked on disk: the given directory is the base,
 * WEB-INF/classes is the classes source, and in multi-app mode each jar found in WEB-INF/lib
 * becomes a library source. The jar list is built once in the constructor and never rescanned,
 * because this class has no refresh step.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExplodedWarSource extends AbstractWebSource {

	private final DirectorySource2 baseSource;
	private final DirectorySource2 classesSource;
	private final List<JarSource2> libSources;

	public ExplodedWarSource(File warDir) {
		this(warDir, false);
	}

	public ExplodedWarSource(File warDir, boolean multiApp) {
		super();
		this.baseSource = new DirectorySource2(warDir);
		File webinf = new File(warDir, "WEB-INF");
		File classesDir = new File(webinf, "classes");
		this.classesSource = new DirectorySource2(classesDir);

		this.libSources = new ArrayList<JarSource2>();
		// Without multi-app mode the lib list stays empty, so local resource lookups search only
		// the classes directory.
		if (multiApp) {
			File libDir = new File(webinf, "lib");
			if (FileHelper.fileExists(libDir)) {
				File[] libs = libDir.listFiles(FileHelper.JAR_FILTER);
				for (int i = 0; i < libs.length; i++) {
					File file = libs[i];
					libSources.add(new JarSource2(file));
				}
			}
		}
	}

	@Override
	public DirectorySource2 getBaseSource() {
		return baseSource;
	}

	@Override
	public DirectorySource2 getClassesSource() {
		return classesSource;
	}

	@Override
	public Collection<JarSource2> getLibSources() {
		return libSources;
	}

	public File getRootDir() {
		return baseSource.getDir();
	}

	@Override
	public String toString() {
		return "WAR Dir [" + getRootDir().getPath() + "]";
	}
}
