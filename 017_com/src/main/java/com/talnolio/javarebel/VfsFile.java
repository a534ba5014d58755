/*
 * Reflection wrapper around an org.jboss.vfs.VirtualFile object, so this code never compiles
 * against that class. FileMethods.forClass supplies the Method handles for the target's class.
 * Each accessor invokes one handle on the target and wraps any returned virtual files in new
 * VfsFile instances.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VfsFile {
	private Object target; // org.jboss.vfs.VirtualFile

	private FileMethods methods;

	public VfsFile(Object target) {
		// Exact class-name match, so subclasses of VirtualFile are rejected as well.
		if (!target.getClass().getName().equals("org.jboss.vfs.VirtualFile")) {
			throw new IllegalArgumentException("Object is an instance of an unsupported class: " + target.getClass());
		}
		this.target = target;
		methods = FileMethods.forClass(target.getClass());
	}


	public VfsFile getParent() {
		Object parent = invokeGetter(methods.getParent);
		return parent == null ? null : new VfsFile(parent);
	}

	public boolean isArchive() {
		// Reads the target's isDirectory result and compares it with Boolean.TRUE.
		return invokeGetter(methods.isDirectory).equals(Boolean.TRUE);
	}

	public URL getUrl() {
		return (URL) invokeGetter(methods.toURL);
	}

	public List getChildren() {
		List i = (List) invokeGetter(methods.getChildren);
		List result = new ArrayList();
		Iterator iter = i.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			// Each child is wrapped, and a new list is returned instead of the target's own list.
			result.add(new VfsFile(o));
		}
		return result;
	}

	public String getRelativePath(VfsFile parent) {
		// Passes the parent's underlying target, not the wrapper, as the reflective argument.
		return (String) invoke(methods.getPathNameRelativeTo, new Object[] {parent.target});
	}

	public String getName2() {
		return (String) invokeGetter(methods.getName);
	}

	public File getPhysicalFile() {
		return (File) invokeGetter(methods.getPhysicalFile);
	}

	private Object invokeGetter(Method m) {
		return invoke(m, new Object[0]);
	}

	private Object invoke(Method m, Object[] args) {
		try {
			// Any reflection failure, including an InvocationTargetException from the invoked
			// method, becomes an unchecked RuntimeException.
			return m.invoke(target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
