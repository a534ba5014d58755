package com.talnolio.xrebel.sdk.http;

/**
 * Sees each body chunk that a patched response writes and gives the bytes to write instead.
 */
public interface HttpServerResponseInterceptor {

  byte[] write(byte[] bytes);
}
