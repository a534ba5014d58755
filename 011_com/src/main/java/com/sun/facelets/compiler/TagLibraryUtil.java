/*
 * Keeps a per-thread taglib creation context and, while one is set, turns tag paths into resource
 * URLs through the current faces ExternalContext. Callers wrap taglib creation in
 * enterCreateTaglib and exitCreateTaglib, and getTagURL reads the context that those calls store.
 */
package com.sun.facelets.compiler;

import java.net.MalformedURLException;
import java.net.URL;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.zeroturnaround.javarebel.LoggerFactory;

public class TagLibraryUtil {

	private static final ThreadLocal context = new ThreadLocal();
	
	public static URL getTagURL(String path) throws MalformedURLException {
		
		TaglibCreationContext ctx = getContext();
		// Outside an enter/exit bracket, or for a null path, no lookup is made and null is
		// returned.
		if (ctx == null || path == null) {
			return null;
		}

		ExternalContext ext = FacesContext.getCurrentInstance().getExternalContext();
		
		URL result = null;
		// With location "/WEB-INF/a.taglib.xml" and path "b.xhtml", the relative branch asks for
		// "/WEB-INF/a.taglib.xml/../b.xhtml".
		if (path.startsWith("/")) {
			result = ext.getResource(path);
		} else {
			// relative paths are resolved against the taglib's location
			result = ext.getResource(ctx.getTaglibLocation() + "/../" + path);
		}
		
		if (result != null) {
			LoggerFactory.getInstance().productPrefix("Facelets").log("Replaced facelet tag '" + path + "' with '" + result + "'");
		}

		return result;
	}

	public static void enterCreateTaglib(String taglibLocation) {
		enterCreateTaglib(new TaglibCreationContext(taglibLocation));
	}

	public static void enterCreateTaglib(TaglibCreationContext ctx) {
		context.set(ctx);
	}

	public static void exitCreateTaglib() {
		// The thread local is set to null rather than removed, and getContext then reports no
		// context.
		context.set(null);
	}

	public static TaglibCreationContext getContext() {
		return (TaglibCreationContext) context.get();
	}
}
