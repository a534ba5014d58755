package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;

/**
 * A server request that answers servlet-style calls; its interceptor is set by the request
 * integration.
 */
public interface XrHttpServerRequest {

  void setXRebelInterceptor(HttpServerRequestInterceptor interceptor);

  HttpServerRequestInterceptor getXRebelInterceptor();
}
