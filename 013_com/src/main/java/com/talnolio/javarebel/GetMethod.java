package com.talnolio.javarebel;

import com.talnolio.bundled.org.apache.commons.logging.Log;
import com.talnolio.bundled.org.apache.commons.logging.LogFactory;

/**
 * HTTP GET method.
 */
public class GetMethod extends HttpMethodBase {
	/** Logging. */
	private static final Log log = LogFactory.getLog(GetMethod.logClass == null
		? (GetMethod.logClass = classForName("com.talnolio.javarebel.GetMethod"))
		: GetMethod.logClass);

	/**
	 * Still null when log above is initialised, because static initialisers run in textual order,
	 * so the first lookup always assigns it.
	 */
	static Class logClass;

	/** Create a GET method. */
	public GetMethod() {
		// Redirects are followed by default with either constructor.
		setFollowRedirects(true);
	}

	/**
	 * Create a GET method.
	 *
	 * @param pURI
	 */
	public GetMethod(String pURI) {
		super(pURI);
		log.trace("enter GetMethod(String)");
		setFollowRedirects(true);
	}

	/**
	 * Returns the GET string.
	 *
	 * @return String
	 */
	public String getHttpMethod() {
		return "GET";
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
