/*
 * Declares a context that looks up resources by name as URLs, streams, paths and content types. It
 * also hands out dispatchers and named components and exposes parameters, attributes and logging.
 * Only signatures are given here.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

public interface ResourceContext {
	
	String getId();
	
	ResourceContext getContext(String resourceName);
	
	int getMajorVersion();
	
	int getMinorVersion();
	
	String getContentType(String resourceName);
	
	Set getResourcePaths(String resourceName);

	URL getResource(String resourceName) throws MalformedURLException;

	InputStream getResourceAsStream(String resourceName);
	
	ResourceDispatcher getDispatcher(String resourceName);

	ResourceDispatcher getNamedDispatcher(String resourceName);
	
  /**
   * Of the lookups, only getComponent declares a checked RebelException.
   */
  ResourceHandler getComponent(String jarName) throws RebelException;
	
	Enumeration getComponents();
	
	Enumeration getComponentNames();
	
	void log(String jarName);
	
	void log(Exception e, String option);
	
	void log(String link, Throwable throwable);
	
	String getRealPath(String key);
	
	String getInfo();
	
	String getParameter(String relative);
	
	Enumeration getParameterNames();

	/**
	 * Attributes are keyed by string and can hold any object; their names come back as a raw
	 * Enumeration.
	 */
	Object getAttribute(String key);
	
	Enumeration getAttributeNames();
	
	void setAttribute(String key, Object value);
	
	void removeAttribute(String key);
	
	String getName();
	
}
