/*
 * Base for the handlers that RemotingRequest picks; each takes the request's module and headers at
 * construction, and handle returns the response whose headers and body RemotingRequest then
 * writes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;

public abstract class RequestHandler {
    protected static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
    protected final RemotingRequest request;
    protected final RemotingApp app;
    protected final HeaderMap headers;

    public RequestHandler(RemotingRequest request) {
        this.request = request;
        this.app = request.getApp();
        this.headers = request.getHeaders();
    }

    public abstract RemotingResponse handle();
}
