/*
 * Gives case-insensitive header lookup. Both constructors copy headers into a private map with
 * lowercased keys, and every lookup lowercases its key the same way, so "X-Rebel-Id" and
 * "x-rebel-id" find the same value.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

public class HeaderMap {
  private final Map<String, String> headers;

  public HeaderMap(RemotingRequestFacade request) {
    Map<String, String> headers = new HashMap<String, String>();
    for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements();) {
      String key = e.nextElement();
      String val = request.getHeader(key);
      // If two names differ only in case, the later one overwrites the earlier one.
      putHeader(headers, key, val);
    }
    this.headers = headers;
  }

  public HeaderMap(Map<String, String> headers) {
    Map<String, String> tmp = new HashMap<String, String>();
    for (Map.Entry<String, String> e : headers.entrySet()) {
      putHeader(tmp, e.getKey(), e.getValue());
    }
    this.headers = tmp;
  }

  /**
   * A null key is stored as it is; HashMap accepts one null key.
   */
  private void putHeader(Map<String, String> headers, String key, String val) {
    if (key != null) {
      key = key.toLowerCase();
    }
    headers.put(key, val);
  }

  public String getHeader(String key) {
    if (key != null) {
      key = key.toLowerCase();
    }
    return headers.get(key);
  }

  public boolean containsHeader(String key) {
    if (key != null) {
      key = key.toLowerCase();
    }
    return headers.containsKey(key);
  }

  public Set<String> getHeaderNames() {
    // The names come back lowercased, and the set is a live view of the internal map.
    return headers.keySet();
  }

  @Override
  public String toString() {
    return headers.toString();
  }
}
