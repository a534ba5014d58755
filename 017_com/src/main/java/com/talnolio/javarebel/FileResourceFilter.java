/*
 * Accepts resources backed by a FileResource or ArchiveResource, first unwrapping one layer of
 * RestrictedResource so a restricted file still matches; anything else, null included, is
 * rejected.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.generic.RestrictedResource;
import org.zeroturnaround.javarebel.support.FileResource;

final class FileResourceFilter implements ClassFilter {
	public boolean matches(ClassLoader loader, String className, Resource resource) {
		if (resource instanceof RestrictedResource) {
			resource = ((RestrictedResource) resource).getTarget();
		}
		if (resource instanceof FileResource || resource instanceof ArchiveResource) {
			return true;
		}
		return false;
	}
}
