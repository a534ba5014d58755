/*
 * Gives access to a response: its content type and status, plus a byte stream or a character
 * writer for output.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.PrintWriter;

/** Base interface for accessing a response object */
public interface ResponseHolder {

  public String getContentType ();

  public BaseOutputStream getOutputStream () throws IOException;

  public PrintWriter getWriter () throws IOException;

  public void setStatus (int sc);
  public void setContentType (String type);
}
