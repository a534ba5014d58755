/*
 * Write view of a remoting response: headers and the body stream.
 */
package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.OutputStream;

public interface RemotingResponseFacade {
    void setHeader(String key, String value);
    OutputStream getOutputStream() throws IOException;
}
