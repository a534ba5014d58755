package org.zeroturnaround.javarebel.portlet;

/**
 * Returns Object, so callers must cast to the faces context type.
 */
public interface JrPortletFacesContextWrapper {
	
	/**
	 * Returns the wrapped faces context.
	 */
	Object jrUnwrap();
	
}
