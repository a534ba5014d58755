package com.talnolio.javarebel;

import java.net.URI;
import java.net.URISyntaxException;

public class UriFactory {

	/**
	 * Parses a URI given as a string.
	 * 
	 * @param uri The URI to parse.
	 * @return The parsed URI.
	 * @throws RuntimeException if the string is not a valid URI.
	 * @see URI
	 */
	public static URI parseUri(String uri) {
		try {
			return new URI(uri);
		} catch(URISyntaxException e) {
			// URISyntaxException is wrapped unchecked; a null string throws NullPointerException
			// from the URI constructor.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a URI with the specified scheme, host, and port.
	 * 
	 */
	public static URI buildUri(String scheme, String host, int port) {
		return UriFactory.buildUriWithPath(scheme, host, port, null);
	}

	/**
	 * Builds a URI with the specified scheme, host, port, and path.
	 * 
	 */
	public static URI buildUriWithPath(String scheme, String host, int port, String path) {
		return UriFactory.buildUriWithQuery(scheme, host, port, path, null);
	}

	/**
	 * Builds a URI with the specified scheme, host, port, path, and query.
	 * 
	 */
	public static URI buildUriWithQuery(String scheme, String host, int port, String path, String query) {
		try {
			// This constructor quotes illegal characters in path and query instead of rejecting
			// them; port -1 means no port. A relative path with a scheme throws
			// URISyntaxException, wrapped unchecked.
			return new URI(scheme, null, host, port, path, query, null);
		} catch(URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

}
