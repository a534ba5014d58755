/*
 * Declares GET and POST handling over a Request and a Response, each able to throw
 * ServletException or IOException.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface RequestHandler2 {
  void doGet(Request request, Response response) throws ServletException, IOException;
  
  void doPost(Request request, Response response) throws ServletException, IOException;
}
