/*
 * Static helpers that log and classify incoming requests as remoting or normal, and a shared
 * counter telling whether any remoting request is running.
 */
package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RequestInterceptorUtil {
    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

    /**
     * Only read here; it reflects running requests only if callers increment it before each one
     * and decrement it after.
     */
    @SuppressWarnings("unused")
    public static final AtomicInteger runningRemotingRequestCount = new AtomicInteger();

    public static void logInvalidRequestResponseObjectTypes(Object request, Object response) {
        log.log("Non-servlet request with: " + request.getClass() + " and " + response.getClass() + ", Ignoring it and allowing it to proceed");
    }

    @SuppressWarnings("unused")
    public static boolean checkAndLogIsRemotingRequest(String httpMethod, String contentType,
                                                       String contextType, String remotingMethod, String requestURL) {
        // Only a POST with at least one of content type, context type or remoting method non-null
        // counts as remoting; a null method is normal. Example: a POST with just remotingMethod
        // set returns true.
        if (!"POST".equals(httpMethod) ||
                (contentType == null && contextType == null && remotingMethod == null)) {
            log.log("normal " + httpMethod + " request: '" + requestURL + "'. Ignoring it and allowing it to proceed");
            return false;
        }

        log.log("Received remoting request: " + requestURL);
        return true;
    }

    @SuppressWarnings("unused")
    public static boolean isRemotingRequestExecuting(){
        return runningRemotingRequestCount.get() > 0;
    }
}
