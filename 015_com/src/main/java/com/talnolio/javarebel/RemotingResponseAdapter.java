/*
 * Exposes an HttpServletResponse through RemotingResponseFacade, passing header writes and the
 * output stream straight to the wrapped response.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

class RemotingResponseAdapter implements RemotingResponseFacade {

    private HttpServletResponse response;

    RemotingResponseAdapter(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void setHeader(String name, String value) {
        // As with any servlet response, a header set after the response is committed is ignored.
        response.setHeader(name, value);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

}
