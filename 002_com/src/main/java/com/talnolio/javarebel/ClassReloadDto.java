/*
 * Carries the details of one reloaded class: its slash-separated name, the dotted name derived
 * from it, the source URL, the class file and the loaded class.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;

public class ClassReloadDto {

	private String slashClassName;
	public String className;
	public URL reloadedFromUrl;
	public File classFile;
	public Class<?> reloadedClass;

	@Override
	public String toString() {
		return String.format("ClassReloadDto[slashClassName='%s'; reloadedFromUrl='%s'; class='%s']", getSlashClassName(), reloadedFromUrl.toString(), reloadedClass);
	}

	public String getSlashClassName() {
		return slashClassName;
	}

	/**
	 * Also refreshes className, so "com/a/B" gives "com.a.B", and a null name gives a null
	 * className.
	 */
	public void setSlashClassName(String slashClassName) {
		this.slashClassName = slashClassName;
		className = toDotName(slashClassName);
	}

	private static String toDotName(String slashes) {
		if (slashes == null) {
			return null;
		}
		return slashes.replace("/", ".");
	}
}
