package com.talnolio.xrebel.sdk.http;

/**
 * Watches a request whose class the request-interception processors patched; set on the request
 * with setXRebelInterceptor.
 */
public interface HttpServerRequestInterceptor {
}
