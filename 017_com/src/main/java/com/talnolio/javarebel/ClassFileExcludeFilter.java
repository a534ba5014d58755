/*
 * Accepts a resource only when its URL path does not end in .class; the loader and class name are
 * ignored.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;

final class ClassFileExcludeFilter implements ClassFilter {
	public boolean matches(ClassLoader loader, String className, Resource resource) {
		return !resource.toURL().getPath().endsWith(".class");
	}
}
