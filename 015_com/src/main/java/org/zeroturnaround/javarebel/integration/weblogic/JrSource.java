/*
 * Gives byte-level access to a class source: stream, whole content, modification time and length.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.io.IOException;
import java.io.InputStream;

public abstract interface JrSource {

  public abstract InputStream getInputStream()
    throws IOException;
  
  public abstract byte[] getBytes() throws IOException;
  
  public abstract long lastModified();
  
  public abstract long length();
}
