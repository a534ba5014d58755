/*
 * Case-insensitive, read-only view of headers, built either from a live HTTP request or from a
 * plain map such as a decrypted header set. Names are lowercased on the way in and on lookup, so
 * "X-Rebel-Id" and "x-rebel-id" find the same entry; a null name is kept as a null key.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class HeaderMap {
    private final Map headers;

    public HeaderMap(HttpRequest request) {
        HashMap headers = new HashMap();
        Enumeration names = request.headerNames();

        while(names.hasMoreElements()) {
            String name = (String)names.nextElement();
            Object value = request.getHeader(name);
            this.putNormalized(headers, name, value);
        }

        this.headers = headers;
    }

    public HeaderMap(Map headers) {
        HashMap normalized = new HashMap();
        Iterator it = headers.entrySet().iterator();

        while(it.hasNext()) {
            Entry header = (Entry)it.next();
            this.putNormalized(normalized, header.getKey(), header.getValue());
        }

        this.headers = normalized;
    }

    // Header names are matched case-insensitively.
    private void putNormalized(Map map, Object key, Object value) {
        if(key != null) {
            key = ((String)key).toLowerCase();
        }

        // If two names differ only in case, the later one overwrites the earlier.
        map.put(key, value);
    }

    public String get(String name) {
        if(name != null) {
            name = name.toLowerCase();
        }

        // Values are cast to String, so a non-string value in a map given to the second
        // constructor fails here with ClassCastException.
        return (String)this.headers.get(name);
    }

    public boolean hasHeader(String name) {
        if(name != null) {
            name = name.toLowerCase();
        }

        return this.headers.containsKey(name);
    }

    public String toString() {
        return this.headers.toString();
    }
}
