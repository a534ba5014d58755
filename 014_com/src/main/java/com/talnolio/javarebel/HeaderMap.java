/*
 * Holds HTTP headers in a HashMap whose keys are lowercased on insert and on every lookup, so
 * "Content-Type" and "content-type" reach the same entry. It can be filled from a remoting request
 * facade, one value per header name, or copied entry by entry from another map, so later changes
 * to that map are not seen.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

/**
 * General purpose map for HTTP headers. Keys are case-insensitive.
 * 
 */
public class HeaderMap {
    private final Map headers;

    public HeaderMap(RemotingRequestFacade request) {
        Map m = new HashMap();
        Enumeration e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            // Only the value returned by getHeader is kept, and names that differ only in case
            // overwrite each other, the last one read winning.
            putHeader(m, name, request.getHeader(name));
        }
        headers = m;
    }

    public HeaderMap(Map m) {
		Map copy = new HashMap();
		Iterator i = m.entrySet().iterator();
		while (i.hasNext()) {
		  Map.Entry e = (Map.Entry) i.next();
		  putHeader(copy, e.getKey(), e.getValue());
		}
		headers = copy;
    }

	/**
	 * A null name is kept as a null key. Any other name must be a String, or the cast throws
	 * ClassCastException.
	 */
	private void putHeader(Map m, Object name, Object value) {
		if (name != null)
			name = ((String)name).toLowerCase();
		m.put(name, value);
	}
	
    public String getHeader(String name) {
		if (name != null)
			name = name.toLowerCase();
        // The map constructor accepts any value type, so a non-String value stored under this name
        // makes the cast throw ClassCastException.
        return (String)headers.get(name);
    }

    public boolean containsHeader(String name) {
		if (name != null)
			name = name.toLowerCase();
        return headers.containsKey(name);
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
