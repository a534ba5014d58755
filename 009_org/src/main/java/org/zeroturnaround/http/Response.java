package org.zeroturnaround.http;

/**
 * The status code and body of an HTTP response.
 */
public class Response {

  public final int statusCode;

  /**
   * The body, or <code>null</code> if the response had none.
   */
  public final String body;

  public Response(int statusCode, String body) {
    this.statusCode = statusCode;
    this.body = body;
  }

  public String toString() {
    return "Response{statusCode=" + statusCode + ", body=" + body + "}";
  }
}
