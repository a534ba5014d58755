/*
 * Holds one recorded exception's wall-clock creation time, the id of the request current on the
 * constructing thread (null when none), a call-frame chain, and a mutable attribute map that other
 * code fills with objects keyed by string.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;

class ExceptionInfo {

    /**
     * Milliseconds at construction; the exception listing compares it against a requested cutoff.
     */
    private final long timestamp = System.currentTimeMillis();

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private final CallFrame callStack;

    private final Object requestId;

    ExceptionInfo(CallFrame callStack) {
        RequestData rD = RequestInfoManagerFactory.getInstance().getCurrentRequest();
        requestId = rD != null ? rD.getId() : null;
        this.callStack = callStack;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public CallFrame getCallStack() {
        return callStack;
    }

    public Object getRequestId() {
        return requestId;
    }
}
