package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

/**
 * Exposes header setting and the body stream of the wrapped response, delegating directly.
 */
class RemotingResponseAdapter implements RemotingResponseFacade {

    private HttpResponse response;

    RemotingResponseAdapter(HttpResponse response) {
        this.response = response;
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

}
