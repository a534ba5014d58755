/*
 * Adapts a RebelHttpServletResponse to RemotingResponseFacade: headers are passed straight
 * through, while the output stream comes from a reflective call to the response's getOutputStream,
 * cast to OutputStream.
 */
package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class DefaultRemotingResponseFacade implements RemotingResponseFacade {
    private final RebelHttpServletResponse response;

    public DefaultRemotingResponseFacade(RebelHttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return (OutputStream)ReflectionUtil.invoke(response, "getOutputStream");
    }
}
