/*
 * Immutable HTTP status code and body pair returned by transports.
 */
package com.talnolio.javarebel;

public final class HttpResponse
{
  public final int code;
  public final String body;
  
  public HttpResponse(int code, String body)
  {
    this.code = code;
    this.body = body;
  }
}
