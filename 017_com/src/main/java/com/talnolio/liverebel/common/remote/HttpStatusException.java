/*
 * Unchecked exception that keeps the request URL and HTTP status, with the response text as its
 * message; isNewSession throws it with status 200 when the reply is not "OK".
 */
package com.talnolio.liverebel.common.remote;

public class HttpStatusException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private String requestUrl;
  private int statusCode;

  public HttpStatusException(String url, int status, String msg) {
    super(msg);
    this.requestUrl = url;
    this.statusCode = status;
  }

  public String getRequestUrl() {
    return requestUrl;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
