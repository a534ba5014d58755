/*
 * Constant names are also the request method names looked up reflectively.
 */
package com.talnolio.javarebel;

enum RequestMethod {
  getMethod, getRequestURI, getContextPath, getRemoteAddr, getHeader, getAttribute
}
