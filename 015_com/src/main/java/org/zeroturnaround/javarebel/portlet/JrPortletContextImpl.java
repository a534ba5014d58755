package org.zeroturnaround.javarebel.portlet;

/**
 * Returns Object, so callers must cast to the servlet context type.
 */
public interface JrPortletContextImpl {

	/**
	 * Returns the servlet context behind this portlet context.
	 */
	public Object jrServletContext();
	
}
