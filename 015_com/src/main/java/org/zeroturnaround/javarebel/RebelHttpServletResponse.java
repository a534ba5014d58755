/*
 * Declares the HTTP response operations: URL and redirect-URL encoding, sending errors or
 * redirects, setting status and headers, and getting a writer for the body.
 */
package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.io.PrintWriter;

public interface RebelHttpServletResponse {
  String encodeURL(String url);

  String encodeRedirectURL(String url);

  void sendError(int code, String message) throws IOException;

  void sendError(int code) throws IOException;

  void sendRedirect(String url) throws IOException;

  void setStatus(int code);

  void setHeader(String name, String value);

  PrintWriter getWriter() throws IOException;
}
