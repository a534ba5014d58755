package org.zeroturnaround.http;

/**
 * The request methods that the HTTP providers execute.
 */
public interface HttpConstants {

  String GET = "GET";
  String POST = "POST";
  String DELETE = "DELETE";

}
