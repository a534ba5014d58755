/*
 * HTTP verb names passed as the method string to HttpTransport.execute.
 */
package com.talnolio.javarebel;

public interface HttpMethod {

  String POST   = "POST";
  String GET    = "GET";
  String DELETE = "DELETE";

}
