/*
 * Exposes an HttpServletRequest through the RemotingRequestFacade interface, passing header
 * lookups, header names and the body stream straight to the wrapped request.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

class RemotingRequestAdapter implements RemotingRequestFacade {

    private HttpServletRequest request;

    public RemotingRequestAdapter(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return request.getHeaderNames();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns the wrapped request's own stream, so reading it consumes the request body.
        return request.getInputStream();
    }
}
