/*
 * Base for clients of a remote API over a RemoteClient. Subclasses call ensureConnected before
 * each request and pass reply bodies through unwrapResponse, which turns encoded error text into
 * thrown exceptions. They route HTTP status failures through handleRemoteError. After release the
 * connection is null and every guarded call fails.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

import com.talnolio.liverebel.common.remote.HttpStatusException;
import com.talnolio.liverebel.common.remote.RemoteClient;

public class RemoteApiClient {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected RemoteClient remoteConnection;

    public RemoteApiClient(RemoteClient rc) {
        remoteConnection = rc;
    }

    public boolean isConnected() {
        return remoteConnection != null;
    }

    public void ensureConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("remote connection is not set!");
        }
    }

    /**
     * Returns the body unchanged when it carries no error marker. On an error it rethrows a local
     * instance of the named exception class when RemoteErrors can build one, otherwise the
     * RemoteErrorException itself.
     */
    protected String unwrapResponse(String body) throws Exception {
        try {
            return RemoteErrors.parseResponse(body);
        } catch (RemoteErrorException e) {
            Exception remoteEx = RemoteErrors.toException(e);
            if (remoteEx != null) {
                log.debug("remote error, re-throwing original exception", e);
                throw remoteEx;
            }
            throw e;
        }
    }

    /**
     * Always throws. The status message is parsed as an error body first, so a recognized remote
     * error replaces e; otherwise e itself is rethrown.
     */
    protected void handleRemoteError(HttpStatusException e) throws Exception {
        String body = e.getMessage();
        if (body != null) {
            unwrapResponse(body);
        }
        throw e;
    }

    public void release() {
        this.disconnect();
    }

    protected void disconnect() {
        if (remoteConnection != null) {
            remoteConnection.disconnect();
            remoteConnection = null;
        }
    }

    public String toString() {
        return "RemoteApiClient [" + remoteConnection + "]";
    }
}
