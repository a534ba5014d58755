package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;

/**
 * A server response whose body chunks pass its interceptor.
 */
public interface XrHttpServerResponse {

  void setXRebelInterceptor(HttpServerResponseInterceptor interceptor);

  HttpServerResponseInterceptor getXRebelInterceptor();
}
