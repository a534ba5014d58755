/*
 * Probes whether a subclass's directory listing reports a nested directory that exists only
 * through a resource inside it, using a fixed set of seeded jar entries. The mount and internal
 * path are constants. checkPatchNeeded runs the subclass's doTest with the security manager
 * bypassed, treating any exception as an empty listing.
 */
package org.zeroturnaround.javarebel.catalina;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public abstract class JrTestResourceSet {

	protected final HashMap<String, Object> jarFileEntries;

	public JrTestResourceSet() {
		this.jarFileEntries = new HashMap<String, Object>();
		// No entry names "test/test3/" itself; that directory exists only as the parent of this
		// resource, and checkPatchNeeded looks for exactly that directory.
		jarFileEntries.put("test/test2/", null);
		jarFileEntries.put("test/test3/test.resource", null);
	}

	protected final void checkPath(String path) {}

	protected final String getWebAppMount() {
		return "/WEB-INF/lib";
	}

	protected final String getInternalPath() {
		return "";
	}

	protected boolean isPathMounted(String path, String name) {
		if (path.startsWith(name)) {
			// The character after the prefix must be a slash, so name "/WEB-INF/lib" matches
			// "/WEB-INF/lib/x" and "/WEB-INF/lib" but not "/WEB-INF/libx", where charAt(12) is
			// 'x'.
			if (path.length() == name.length() || path.charAt(name.length()) == '/') {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	protected abstract Collection<String> doTest(String path) throws Exception;

	public boolean checkPatchNeeded() {
		Collection<String> coll = SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Collection<String>>() {
			public Collection<String> run() {
				try {
					return doTest("/WEB-INF/lib/test");
				} catch (Exception e) {
					LoggerFactory.getLogger("Catalina").warn(e.getMessage(), e);
					return new HashSet<>();
				}
			}
		});
		// the nested directory must be listed; if it is missing, the resource set needs patching
		boolean patchNeeded = !coll.contains("/WEB-INF/lib/test/test3/");

		LoggerFactory.getLogger("Catalina").info("batch ResourceSet: " + patchNeeded);
		return patchNeeded;
	}

}
