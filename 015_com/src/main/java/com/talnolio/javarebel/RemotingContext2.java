/*
 * Supplies a request handler with its remoting app, the request headers and the request body
 * stream.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

import org.zeroturnaround.javarebel.remoting.RemotingApp;

public interface RemotingContext2 {
    RemotingApp getRemotingApp();

    RequestHeaders getTransactions();

    InputStream getInputStream();
}
