/*
 * Builds a case-insensitive header lookup. Every non-null name is lowercased when it is stored and
 * every non-null key is lowercased when it is queried, so "X-Rebel-Id" and "x-rebel-id" reach the
 * same entry. One constructor reads a request's headers and the other copies an existing map, such
 * as decrypted headers.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

public class HeaderMap {

  private final Map headers;

  public HeaderMap(RemotingRequestFacade request) {
    Map map = new HashMap();
    Enumeration names = request.getHeaderNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      putLowerCased(map, name, request.getHeader(name));
    }
    this.headers = map;
  }

  public HeaderMap(Map rawHeaders) {
    Map map = new HashMap();
    for (Iterator it = rawHeaders.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      putLowerCased(map, e.getKey(), e.getValue());
    }
    this.headers = map;
  }

  /**
   * A null key is stored as null. A later name that differs only in case overwrites the earlier
   * one. Non-null keys must be Strings or the cast throws.
   */
  private void putLowerCased(Map map, Object key, Object value) {
    if (key != null) {
      key = ((String) key).toLowerCase();
    }
    map.put(key, value);
  }

  public String get(String key) {
    if (key != null) {
      key = key.toLowerCase();
    }
    return (String) headers.get(key);
  }

  public boolean containsHeader(String name) {
    if (name != null) {
      name = name.toLowerCase();
    }
    return headers.containsKey(name);
  }

  public String toString() {
    return headers.toString();
  }
}
