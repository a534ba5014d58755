/*
 * Collects a base URL, parameters, headers and an optional timeout for one HTTP request, and
 * renders them into a URL. Parameters and headers are kept in insertion order, with duplicates
 * allowed. urlFor decides whether the parameters go into the query string or are left for a POST
 * body built from urlEncodedParams.
 */
package org.zeroturnaround.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * HTTP request wrapper.
 */
public class Request {

	private final String baseUrl;
	private final List<Pair> params;
	private final List<Pair> headers;
	/**
	 * Null means no timeout was set, and HttpClientProvider then leaves the client's timeout
	 * parameters untouched.
	 */
	private Integer timeout;
	
	public static final class Pair {

		public final String key;
		public final String value;
		
		public Pair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
	}
	
	public Request(String baseUrl) {
		this.params = new ArrayList<Pair>();
		this.headers = new ArrayList<Request.Pair>();
		this.baseUrl = baseUrl;
	}

	public Request param(String key, String value) {
		params.add(new Pair(key, value));
		return this;
	}
	
	public Request header(String name, String value) {
		headers.add(new Pair(name, value));
		return this;
	}
	
	public List<Pair> getHeaders() {
		// This is a read-only view backed by the live list, so later header() calls show through.
		return Collections.unmodifiableList(headers);
	}
	
  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }

  public URL urlFor(String requestMethod) throws MalformedURLException, UnsupportedEncodingException {
		// For POST the URL carries no query, since the parameters are sent in the body instead.
		return "POST".equals(requestMethod) ? urlWithoutParams() : urlWithParams();
	}
	
	public URL urlWithoutParams() throws MalformedURLException {
		return new URL(baseUrl);
	}
	
	public URL urlWithParams() throws MalformedURLException, UnsupportedEncodingException {
		if (params.isEmpty()) {
			return urlWithoutParams();
		}

		return new URL(baseUrl + "?" + urlEncodedParams());
	}
	
	public String urlEncodedParams() throws UnsupportedEncodingException {
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (Pair pair : params) {
			String key = URLEncoder.encode(pair.key, "UTF-8");
			// A null value becomes an empty value. Example: a="x y" and b=null render as
			// "a=x+y&b=".
			String value = pair.value == null ? "" : URLEncoder.encode(pair.value, "UTF-8");
			
			if (!first) {
				buf.append("&");
			} else {
				first = false;
			}

			buf.append(key).append("=").append(value);
		}
		
		return buf.toString();
	}

	public boolean hasParams() {
		return !params.isEmpty();
	}
	
}
