/*
 * Wraps a two-argument handler function so that each call is bracketed by request events.
 * fireBeforeRequest runs before the wrapped handler is called, and fireRequestFinally runs
 * afterward, even if either of them throws.
 */
package org.zeroturnaround.javarebel.integration.netty;

import java.util.function.BiFunction;

import org.zeroturnaround.javarebel.service.ServiceRequestIntegration;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;

@SuppressWarnings("unused")
public class NetttHandlerWrapper implements BiFunction<Object, Object, Object> {
    private final BiFunction<Object, Object, Object> handler;

    public NetttHandlerWrapper(BiFunction<Object, Object, Object> handler) {
        this.handler = handler;
    }

    @Override
    public Object apply(Object o, Object o1) {
        ServiceRequestIntegration instance = ServiceRequestIntegrationFactory.getInstance();
        // fireBeforeRequest sits inside the try, so fireRequestFinally still runs if it throws.
        try {
            instance.fireBeforeRequest();
            return this.handler.apply(o, o1);
        } finally {
            instance.fireRequestFinally();
        }
    }
}
