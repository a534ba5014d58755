/*
 * Base for remoting commands: the constructor takes the app and the request headers from the
 * context once, and subclasses build a RemotingResponse in execute.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingApp;

public abstract class RemotingRequestHandler {

    protected final RemotingContext2 context;

    protected final RemotingApp app;

    protected final RequestHeaders store;

    public RemotingRequestHandler(RemotingContext2 context) {
        this.context = context;
        app = context.getRemotingApp();
        store = context.getTransactions();
    }

    public abstract RemotingResponse execute() throws Exception;
}
