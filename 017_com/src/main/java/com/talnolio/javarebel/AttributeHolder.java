/*
 * Interface to an object with named attributes, an id, and a BufferedReader that may throw
 * IOException.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.IOException;

public interface AttributeHolder {

  public Object getAttribute (String attrName);
  public void setAttribute (String attrName, Object obj);

  public String getId ();
  public BufferedReader getReader () throws IOException;
}
