package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * Container-independent view of an HTTP request.
 */
public interface HttpRequest3 {
	/**
	 * Attribute, header and parameter calls mirror the servlet request API, but use
	 * ResourceDispatcher and LineReadingInputStream so callers need no container types.
	 */
	public Object getAttribute(String string);
	public Enumeration getAttributeNames();
	public String getAuthType();
	public void setCharacterEncoding(String charset) throws UnsupportedEncodingException;
	public int getContentLength();
	public String getContextPath();
	public LineReadingInputStream getInputStream() throws IOException;
	public String getHeader(String headerName);
	public Enumeration getHeaderNames();
	/**
	 * Returns all values of one header as an array, while the name listings return Enumerations.
	 */
	public String[] getHeaders(String headerName);

	public String getMethod();
	public String getPathInfo();
	public String getProtocol();
	public String getRemoteAddr();
	public String getRemoteHost();
	public String getRequestURI();
	public String getServletPath();
	public BufferedReader getReader() throws IOException;

	public String getParameter(String name);
	public Map getParameterMap();
	public java.util.Locale getLocale();
	public java.util.Enumeration getLocales();
	public int getLocalPort();
	public int getServerPort();
	public int getRemotePort();
	public boolean isSecure();

	/**
	 * Returns the container-independent ResourceDispatcher type.
	 */
	public ResourceDispatcher getRequestDispatcher(String path);

	public void setAttribute(String string, Object object);
	public void removeAttribute(String string);
}
