/*
 * Read view of a remoting request: single headers, all header names and the body stream.
 */
package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface RemotingRequestFacade {
    String getHeader(String name);
    Enumeration<String> getHeaderNames();
    InputStream getInputStream() throws IOException;
}
