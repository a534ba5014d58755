/*
 * Gives case-insensitive access to request headers: names are lowercased when stored and on every
 * lookup, so "X-Rebel-Path" and "x-rebel-path" find the same entry. It is built either from a
 * remoting request or from a plain map.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

public class RequestHeaders {

  private final Map<String, String> headers;

  /**
   * Takes one value per name from the request; names that differ only in case collapse to one
   * entry, the later one winning.
   */
  public RequestHeaders(RemotingRequestFacade request) {
    Map<String, String> headers = new HashMap<>();
    Enumeration<String> headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String name = headerNames.nextElement();
      String value = request.getHeader(name);
      putHeader(headers, name, value);
    }
    this.headers = headers;
  }

  public RequestHeaders(Map<String, String> headers) {
    Map<String, String> hdrs = new HashMap<>();
    for (Map.Entry<String, String> e : headers.entrySet()) {
      putHeader(hdrs, e.getKey(), e.getValue());
    }
    this.headers = hdrs;
  }
  
  /**
   * A null name is kept as a null key, which HashMap allows.
   */
  private void putHeader(Map<String, String> headers, String name, String value) {
    if (name != null) {
      name = name.toLowerCase(); // HTTP Hdr are case-insensitive
    }
    headers.put(name, value);
  }

  public String getHeader(String name) {
    if (name != null) {
      name = name.toLowerCase(); // HTTP Hdr are case-insensitive
    }
    return headers.get(name);
  }

  public boolean containsHeader(String name) {
    if (name != null) {
      name = name.toLowerCase(); // HTTP Hdr are case-insensitive
    }
    return headers.containsKey(name);
  }

  /**
   * All headers are lowercase.
   */
  public Set<String> getHeaderNames() {
    // Returns the live key set of the internal map, so removing a name from it also removes that
    // header.
    return headers.keySet();
  }

  public String toString() {
    return headers.toString();
  }
}
